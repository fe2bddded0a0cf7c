/*
 * Fills in AudioplayerScreen for one playlist: its constructor passes that manager's key prefix
 * and the e2ff1fe6d7 resource ids. The hooks forward to
 * Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager and build this screen's own listener and
 * runnable classes. Its extra fields are filled in by those classes.
 */
package com.melbebex.djakusukadia;

import android.content.Intent;

/**
 * Player screen B, with its own playlist and manager. Its track info shows the year and the
 * track's file.
 */
public class Audioplayer_1624005373_e2ff1fe6d7 extends AudioplayerScreen {
    /**
     * Set by the photo listener for the two error codes it keeps.
     */
    String trackInfoError;
    String infoYear;
    String infoFilename;
    /**
     * Set true by the tag listener and the time-out once the text is built; the failure runnable
     * leaves it.
     */
    boolean trackInfoReady;

    public Audioplayer_1624005373_e2ff1fe6d7() {
        // The prefix comes from getKeyPrefix, so actions and extras match this screen's manager.
        super(Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.getKeyPrefix(),
                R.string.playlist_e2ff1fe6d7_id, R.string.playlist_e2ff1fe6d7_name,
                R.array.playlist_e2ff1fe6d7_files, R.array.playlist_e2ff1fe6d7_titles,
                R.array.playlist_e2ff1fe6d7_descriptions, R.array.playlist_e2ff1fe6d7_track_types);
    }

    @Override
    Intent newLoadIntent(String playlistFilename) {
        return Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.loadIntent(this, playlistFilename);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackPhotoLoader.Listener newPhotoListener(AudioItem item) {
        return new Audioplayer_1624005373_e2ff1fe6d7_TrackPhotoListener(this, item);
    }

    @Override
    TagInfoListener newTagInfoListener(AudioItem item) {
        return new Audioplayer_1624005373_e2ff1fe6d7_TagInfoListener(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout(AudioItem item) {
        return new Audioplayer_1624005373_e2ff1fe6d7_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1624005373_e2ff1fe6d7_TrackInfoFailure(this);
    }

    @Override
    void applyTrackInfo() {
        // Lines in order title, artist, album, year, comment, file; with only title and file set,
        // two lines remain, and trim drops the last newline.
        trackInfoText = (infoLine(R.string.info_title, infoTitle) + infoLine(R.string.info_artist, infoArtist)
                + infoLine(R.string.info_album, infoAlbum) + infoLine(R.string.info_year, infoYear)
                + infoLine(R.string.info_comment, infoComment) + infoLine(R.string.info_filename, infoFilename)).trim();
    }
}
