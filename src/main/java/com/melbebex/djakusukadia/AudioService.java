/*
 * Runs as a started service that plays one file at a time with a single MediaPlayer. Each start
 * request with a file name releases the current player and prepares a new one asynchronously.
 * Playback begins when preparation finishes. The static playlist field holds whichever playlist
 * was last loaded or expanded.
 */
package com.melbebex.djakusukadia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track it is started with. The playlist managers tell it which playlist the tracks
 * come from.
 */
public class AudioService extends Service {
    static final String EXTRA_FILENAME = "com.melbebex.djakusukadia.AudioService.extra.FILENAME";

    /** The playlist that the tracks are played from. */
    static volatile Playlist playlist;
    /**
     * null when nothing is loaded; release() always leaves it null.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent newPlayIntent(Context context, AudioItem track) {
        return new Intent(context, AudioService.class).putExtra(EXTRA_FILENAME, track.filename);
    }

    /**
     * A track's file replaces whatever plays now; it starts once prepared.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without the extra leaves the current playback alone.
        String filename = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null) {
            // Releasing first keeps only one MediaPlayer holding audio resources.
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(MediaPlayer::start);
            try {
                player.setDataSource(filename);
                // prepareAsync returns at once; the prepared listener above starts playback.
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed setDataSource the new player is released too, so nothing plays.
                release();
            }
        }
        // The system won't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
