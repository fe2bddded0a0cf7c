/*
 * Runs as a queued foreground service that saves a cache map to the app's private file of the same
 * name. It looks up the map AudioCacheService registered under the requested name and writes it. A
 * local broadcast reports the result. Showing the notification in onCreate keeps a service started
 * with startForegroundService running.
 */
package com.melbebex.djakusukadia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under EXTRA_FILENAME to the file of
 * that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.melbebex.djakusukadia.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of a cache file service, started with startForegroundService.
     */
    static void showFileNotification(Service service) {
        // Android stops a service started by startForegroundService unless it calls
        // startForeground soon after; the "audio_cache" channel is the one the notification is
        // posted to.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before any queued request is handled.
        showFileNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // null when no map is registered under the name; nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String event = "ERROR";
        if (map != null) {
            try {
                // write takes the map's lock, so it waits for any synchronized change in progress.
                map.write(this, name);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the file name goes back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name));
    }
}
