/*
 * Runs playlist jobs in the background: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. Jobs run one at a time on the IntentService worker through onHandleIntent.
 * onStartCommand runs on the main thread and handles CANCEL at once by flagging volatile fields
 * that the worker checks. Every status change is kept both in a field and in SharedPreferences, so
 * the static is… helpers can ask about progress from other components. The static currentPlaylist
 * is set by a successful load or expand and is read by expand and save, so those two need an
 * earlier load or a setCurrentPlaylist call.
 */
package com.melbebex.djakusukadia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1624004941_81abd2085b_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ constant below begins with this prefix, so a receiver can match
     * them all by prefix; the EXTRA_ keys use a shorter one and do not.
     */
    private static final String ACTION_PREFIX = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.";
    private static final String ACTION_LOAD = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.melbebex.djakusukadia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melbebex.djakusukadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melbebex.djakusukadia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melbebex.djakusukadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Sent by buildLoadIntent, so loads started through it skip the age check in loadPlaylist.
     */
    private static final long PLAYLIST_MAX_AGE_TO_LOAD_MILLISECS = 0L;
    /**
     * Used only when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours, so a file
     * written 25 hours earlier counts as STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared by every instance and stays set after this service is destroyed, as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Used for reading in loadPlaylist and for writing in savePlaylist; volatile because the
     * worker thread sets it while onStartCommand and onDestroy change its state from the main
     * thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must come before them.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1624004941_81abd2085b_PlaylistManager() {
        // The name is given to the IntentService worker thread; the UNKNOWN status below stays in
        // memory and is not written to preferences.
        super("Audioplayer_1624004941_81abd2085b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request; the caller still has to start the service with it.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1624004941_81abd2085b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_TO_LOAD_MILLISECS);
        return intent;
    }

    /**
     * Returns null when the header read is cancelled or fails, and also for a stale playlist, a
     * missing file or an IOException. After a cancelled header the status stays as the caller set
     * it (LOADING); a failed one gives ERROR_LOADING. The local status shadows the field and is
     * applied only at the end.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null) { return(playlist); }

        try {
            // Taken before the read, so the time spent reading does not add to the file's age.
            long now = System.currentTimeMillis();

            loader.read(this, playlistFilename);
            // A cancelled read returns null without touching the status; onHandleIntent then finds
            // the cancellation and reports CANCELLED_LOADING.
            if (loader.isCancelled()) { return(playlist); }
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return(playlist); }
            // Age of the file at the start of the read, e.g. now 100,000 and timestamp 40,000 give
            // a delta of 60,000 ms.
            long delta = now - loader.timestamp;
            // A non-positive max age accepts playlists of any age.
            if (maxAgeMillisecs > 0) {
                // A negative delta means the stored timestamp is later than now; such a file is
                // treated as STALE, just like one older than the limit.
                if ((delta < 0) || (delta > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return(playlist);
                }
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent replaces
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // Only the catch blocks set the local status; the shared setStatus call after the try
            // applies it.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        if (status != null) { setStatus(status); }

        return(playlist);
    }

    /**
     * Gives UNKNOWN when there are no preferences or no saved status, so callers can use it before
     * any job has run.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return( readStatus );
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1624004941_81abd2085b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips writing and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (
                (playlist != null) &&
                (playlistFilename != null) && (!"".equals(playlistFilename))
           ) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL that arrives during the write marks this
            // writer rather than an earlier reader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write( this, playlistFilename );
                    setStatus(PlaylistStatus.SAVED);
                    // A successful write reports SAVED and sends the filename with the broadcast.
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Each status change updates both copies, so in-process code and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus sees the new
     * value.
     */
    private void putStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS; a null filename or id is left out instead of
     * being sent as null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * These three helpers read the saved status, not the instance field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left to finish; a read that is pending or
        // running is marked CANCELLED, the same state onStartCommand sets.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // A pending or running expansion is stopped so it does not go on after the service
                // has ended.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default; a value of 0 or less turns
                // the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: any of the three cancel signals gives
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status field holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING with no read
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and isLoadingOrExpanding report true while resources
                // are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole job works on one playlist even if
                // currentPlaylist changes meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id extra defaults to 0 when it is missing.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check when the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // A CANCEL that came before this point stops the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original id and name; the copies
                            // below carry over its other metadata.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesArrayResId);
                                titles = res.getStringArray(titlesArrayResId);
                                descriptions = res.getStringArray(descriptionsArrayResId);
                                trackTypes = res.getStringArray(trackTypesArrayResId);
                                expander.description = originalPlaylist.description;
                                expander.copyright = originalPlaylist.copyright;
                                expander.author = originalPlaylist.author;
                                expander.artwork = originalPlaylist.artwork;
                                // The four arrays are passed together to addTracks, which lines up
                                // files, titles, descriptions and track types.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled by onStartCommand or onDestroy is reported as
                    // CANCELLED_EXPANDING, whether or not build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when the resources or the builder gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist, nothing can be expanded, so the error has neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here as well means invalid input
                // still moves from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier job is still running on the worker.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Volatile, so the worker's next check of cancelled in onHandleIntent sees it.
                cancelled = true;
                // Ask a running load or save to stop.
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, which leads to onDestroy and its own cancellation of a running
                // loader or expander.
                stopSelf();
            }
        }
        // The IntentService superclass queues every intent, CANCEL included, for onHandleIntent.
        return(super.onStartCommand(intent, flags, startId));
    }
}
