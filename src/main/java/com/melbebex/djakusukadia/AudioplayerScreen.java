/*
 * Holds the shared logic of the player screens; each subclass supplies its manager's calls, its
 * listeners and its runnables. onCreate registers for the manager's playlist broadcasts and then
 * asks it to load. A PLAYLIST_NOT_LOADED answer turns into an EXPAND request, and the other
 * answers show the manager's current playlist. Tag lookups race a time-out on the main handler:
 * whichever finishes first calls stopTrackInfoLookup, which cancels the other, so only one result
 * dialog appears.
 */
package com.melbebex.djakusukadia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share. Each lists the playlist that its own manager loads, or, on
 * first launch, expands from the app's resource arrays and saves. A tap plays a track and shows
 * its picture; a long press shows its tags. Each screen makes its own listeners and runnables.
 */
abstract class AudioplayerScreen extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Dialog ids for showDialog and onCreateDialog; the reading dialog is removed rather than
     * dismissed, so each lookup gets a new one.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    /**
     * After this many milliseconds the screen's time-out runnable runs unless the lookup ended
     * first.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
    /**
     * The extras of the EXPAND request are named with this prefix.
     */
    private static final String EXTRA = "com.melbebex.djakusukadia.PlaylistManager.extra.";

    /**
     * Filled in by a screen's tag listener or time-out right before applyTrackInfo reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    /** What applyTrackInfo made of the info fields. */
    String trackInfoText = "";

    /**
     * Action names are built as prefix plus "broadcast." plus the event, and prefix plus
     * "action.EXPAND".
     */
    private final String prefix;
    /**
     * The order is fixed: 0 id, 1 name, 2 files, 3 titles, 4 descriptions, 5 track types, as
     * PlaylistReceiver indexes it.
     */
    private final int[] playlistResIds;
    /**
     * Bound to the main looper, so time-outs and failure runnables run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * The shown tracks in list order, so a row position is an index here.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ListView trackList;
    private ImageView trackPhoto;
    private AlertDialog trackInfoDialog;
    /**
     * Both this and trackInfoTimeout are null when no lookup is running.
     */
    private TagInfoLoader tagLookup;
    private Runnable trackInfoTimeout;

    /**
     * prefix is the manager's; then the string ids of the template playlist's id and name and the
     * array ids of its files, titles, descriptions and track types.
     */
    AudioplayerScreen(String prefix, int idResId, int nameResId, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        this.prefix = prefix;
        playlistResIds = new int[] {idResId, nameResId, filesResId, titlesResId, descriptionsResId, trackTypesResId};
    }

    /** The manager's LOAD of this screen's playlist file. */
    abstract Intent newLoadIntent(String playlistFilename);

    abstract void setManagerPlaylist(Playlist playlist);

    abstract Playlist getManagerPlaylist();

    abstract TrackPhotoLoader.Listener newPhotoListener(AudioItem item);

    abstract TagInfoListener newTagInfoListener(AudioItem item);

    abstract Runnable newTrackInfoTimeout(AudioItem item);

    abstract Runnable newTrackInfoFailure();

    /** Makes trackInfoText of the info fields. */
    abstract void applyTrackInfo();

    String getPlaylistFilename() {
        // For the screen Audioplayer_1624005884_de1529bab5 this gives
        // "Audioplayer_1624005884_de1529bab5.playlist", so each screen keeps its own file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackPhoto = findViewById(R.id.track_photo);
        trackList.setOnItemClickListener(this);
        trackList.setOnItemLongClickListener(this);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before LOAD is sent, so the answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(newLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Stopping first removes any pending time-out, so nothing touches the screen after it
        // goes.
        stopTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other two answers don't carry the playlist; it is read from the manager.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First launch, or a file that can't be read: expand the template and save it.
                setManagerPlaylist(new Playlist(getString(playlistResIds[0]), getString(playlistResIds[1])));
                // Reuses the LOAD intent with its file name and swaps in the EXPAND action; its
                // PLAYLIST_EXPANDED answer then shows the list.
                startService(newLoadIntent(getPlaylistFilename())
                        .setAction(prefix + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", playlistResIds[2])
                        .putExtra(EXTRA + "TITLES_RES_ID", playlistResIds[3])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", playlistResIds[4])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", playlistResIds[5])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves an empty list.
        tracks.clear();
        List<String> titles = new ArrayList<>();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem track : tracks) titles.add(track.title);
        }
        // A new adapter each time keeps the rows in step with tracks.
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Playing and loading the photo start independently; the photo reaches handleTrackInfo
        // through the screen's listener.
        startService(AudioService.newPlayIntent(this, item));
        new TrackPhotoLoader(newPhotoListener(item)).execute(item.filename);
    }

    void handleTrackInfo(AudioItem item, TrackPhotoItem photo) {
        trackPhoto.setImageBitmap(photo.picture);
        trackPhoto.setContentDescription(item.title);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // An earlier lookup and its time-out are cancelled, so only one of each is live.
        stopTrackInfoLookup();
        showDialog(DIALOG_READING_TRACK_INFO);
        // The second argument runs when the lookup fails: it stops the lookup, then posts the
        // screen's failure runnable to the main thread.
        tagLookup = new TagInfoLoader(newTagInfoListener(item), () -> {
            stopTrackInfoLookup();
            handler.post(newTrackInfoFailure());
        });
        tagLookup.execute(item.filename);
        // Created after the lookup starts; stopTrackInfoLookup removes it again if the listener
        // finishes first.
        trackInfoTimeout = newTrackInfoTimeout(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        return true;
    }

    /** Cancels the running tag lookup and its time-out. */
    void stopTrackInfoLookup() {
        if (tagLookup != null) {
            tagLookup.cancel(true);
            tagLookup = null;
        }
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    /** A line of the track info: the label with its value, or nothing for an empty value. */
    String infoLine(int labelResId, String value) {
        // getString formats the label resource with value; a null or "" value gives "", so that
        // line disappears from the info.
        return value == null || value.isEmpty() ? "" : getString(labelResId, value) + "\n";
    }

    void refreshTrackInfoViews() {
        // null until the info dialog has first been created.
        if (trackInfoDialog != null) trackInfoDialog.setMessage(trackInfoText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The Activity creates a dialog once per id and reuses it for later showDialog calls.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // showDialog shows a dialog made earlier again: its message is the latest lookup's.
            trackInfoDialog.setOnShowListener(shown -> refreshTrackInfoViews());
            return trackInfoDialog;
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, since the lookup reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
