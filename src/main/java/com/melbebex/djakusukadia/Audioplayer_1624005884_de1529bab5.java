/*
 * Fills in AudioplayerScreen for a second playlist: the constructor passes that manager's prefix
 * and the de1529bab5 resource ids. Each hook forwards to
 * Audioplayer_1624005884_de1529bab5_PlaylistManager or builds this screen's own listener and
 * runnable classes.
 */
package com.melbebex.djakusukadia;

import android.content.Intent;

/**
 * Player screen A, with its own playlist and manager. Its track info shows the genre and the
 * track's description.
 */
public class Audioplayer_1624005884_de1529bab5 extends AudioplayerScreen {
    String lastPhotoError;
    String infoGenre;
    String infoDescription;
    boolean trackInfoShown;

    public Audioplayer_1624005884_de1529bab5() {
        // The prefix comes from getPrefix, so actions and extras match this screen's manager.
        super(Audioplayer_1624005884_de1529bab5_PlaylistManager.getPrefix(),
                R.string.playlist_de1529bab5_id, R.string.playlist_de1529bab5_name,
                R.array.playlist_de1529bab5_files, R.array.playlist_de1529bab5_titles,
                R.array.playlist_de1529bab5_descriptions, R.array.playlist_de1529bab5_track_types);
    }

    @Override
    Intent newLoadIntent(String playlistFilename) {
        return Audioplayer_1624005884_de1529bab5_PlaylistManager.newLoadIntent(this, playlistFilename);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1624005884_de1529bab5_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1624005884_de1529bab5_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackPhotoLoader.Listener newPhotoListener(AudioItem item) {
        return new Audioplayer_1624005884_de1529bab5_TrackPhotoListener(this, item);
    }

    @Override
    TagInfoListener newTagInfoListener(AudioItem item) {
        return new Audioplayer_1624005884_de1529bab5_TagInfoListener(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout(AudioItem item) {
        return new Audioplayer_1624005884_de1529bab5_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1624005884_de1529bab5_TrackInfoFailure(this);
    }

    @Override
    void applyTrackInfo() {
        // Lines in order title, artist, album, genre, comment, description; empty values drop out,
        // and trim removes the final newline.
        trackInfoText = (infoLine(R.string.info_title, infoTitle) + infoLine(R.string.info_artist, infoArtist)
                + infoLine(R.string.info_album, infoAlbum) + infoLine(R.string.info_genre, infoGenre)
                + infoLine(R.string.info_comment, infoComment) + infoLine(R.string.info_description, infoDescription)).trim();
    }
}
