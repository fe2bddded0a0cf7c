/*
 * Checks that AudioService, started with the intent built by newPlayIntent, ends up playing that
 * track's file. The file is first registered with Robolectric's MediaPlayer shadow, then the
 * service is created and started, and the main looper is run before the player is inspected.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheTrackItIsStartedWith() {
        String file = "/sdcard/Music/Djakusukadia/river_crossing.mp3";
        // Registers the file as a 180000 ms track that prepares with no delay, so the shadow
        // player has media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(180000, 0));
        AudioItem track = new AudioItem(file, "River Crossing", "Second track", "audio/mpeg");
        AudioService service = Robolectric.buildService(AudioService.class,
                AudioService.newPlayIntent(RuntimeEnvironment.getApplication(), track)).create().startCommand(0, 1).get();
        // Runs everything posted to the main looper during the start; the player is checked only
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource(file), shadowOf(service.player).getDataSource());
    }
}
