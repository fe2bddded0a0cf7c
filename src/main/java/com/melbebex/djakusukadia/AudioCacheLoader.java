/*
 * Runs as a queued background service: each request names a cache file, which is read into a fresh
 * AudioCacheMap and registered with AudioCacheService under the same name. The outcome goes back
 * as a local broadcast, so whoever asked for the load can decide whether to merge and delete,
 * using the echoed flag.
 */
package com.melbebex.djakusukadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME, registers its map with AudioCacheService under that name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.melbebex.djakusukadia.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String event;
        try {
            // read runs before putCacheMap, so a failed read registers nothing and any map already
            // registered under the name stays.
            AudioCacheService.putCacheMap(name, AudioCacheMap.read(this, name));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        // The action is BROADCAST plus the event name, and EXTRA_MERGE_AND_DELETE comes back false
        // when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
