/*
 * Runs as a queued foreground service that marks one URI downloaded in a named cache file. It
 * prefers the map registered under that name and otherwise reads the file from disk. If the file
 * is missing it starts an empty map of the service's size. The updated map is written back, and
 * the whole request comes back in a local broadcast.
 */
package com.melbebex.djakusukadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: KEY is
 * marked DOWNLOADED and complete in that file. It answers SAVED or ERROR with the request's
 * extras, so KEY, PATH and the autoplay extras go back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showFileNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.melbebex.djakusukadia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melbebex.djakusukadia.extra.KEY");
        String event = "ERROR";
        try {
            // A map still registered under the name is the newest copy of that file.
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try {
                    // Only reached when no map is registered; an IOException other than a missing
                    // file skips to the outer catch and ERROR.
                    map = AudioCacheMap.read(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // complete is set before the state, so a status listener told of DOWNLOADED already
            // finds isDownloaded true.
            map.setComplete(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is changed in memory and also written, so the file matches it at
            // once.
            map.write(this, name);
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so the answer carries the same keys however
        // it ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
