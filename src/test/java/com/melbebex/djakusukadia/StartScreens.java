/*
 * Launches every activity that the app's launcher intent resolves to, one after another, and lets
 * a fresh Host run the services each screen starts. It then prints the titles in the screen's
 * track list and draws the screen's window into a PNG. Native graphics mode lets that draw produce
 * actual pixels.
 */
package com.melbebex.djakusukadia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: it launches each launcher activity, does
 * Android's part for the services the screen starts (Host), prints the titles the screen lists
 * and writes a picture of it to target/&lt;screen&gt;.png. Not a test: run it with
 * mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void start() throws ClassNotFoundException, IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to this app's package, so only its own launcher activities are listed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcherActivity : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = launcherActivity.activityInfo.name;
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            // A new Host for each screen, so each screen's services are created afresh rather than
            // reused from the previous screen.
            new Host().handOn();
            // Also runs anything posted for up to 100 ms later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView trackList = screen.findViewById(R.id.track_list);
            System.out.println(name + " lists:");
            for (int i = 0; i < trackList.getCount(); i++) {
                System.out.println("  " + trackList.getItemAtPosition(i));
            }
            View window = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // For example, an activity a.b.Player is written to target/Player.png, relative to the
            // working directory.
            String file = "target/" + name.substring(name.lastIndexOf('.') + 1) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 is ignored.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
        }
    }
}
