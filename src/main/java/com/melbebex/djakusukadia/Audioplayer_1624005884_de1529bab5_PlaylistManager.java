/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a status, both in a volatile field and under
 * one key in private SharedPreferences, so the static helpers can answer "is it loading, saving or
 * expanding" without a running service. LOAD reads a playlist file, may reject it as stale, and
 * stores the result in the static loadedPlaylist. EXPAND builds a new playlist from that loaded
 * one plus four string-array resources and may then save it; SAVE writes loadedPlaylist. A CANCEL
 * intent is handled in onStartCommand on the main thread, setting flags that the worker checks
 * after each step.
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

public class Audioplayer_1624005884_de1529bab5_PlaylistManager extends IntentService
{
    /**
     * PREFIX names the preferences file and prefixes every action and broadcast name, while extras
     * use the shorter EXTRA_PREFIX; getPrefix hands out PREFIX with a trailing dot.
     */
    private static final String PREFIX                  = "com.melbebex.djakusukadia.Audioplayer_1624005884_de1529bab5.PlaylistManager";
    private static final String EXTRA_PREFIX            = "com.melbebex.djakusukadia.PlaylistManager";
    private static final String SHARED_PREFS_NAME       = PREFIX;

    private static final String ACTION_LOAD             = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE             = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND           = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL           = PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME          = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS            = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_ERROR         = PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED      = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED       = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Key in the SHARED_PREFS_NAME file under which the status enum's name is stored.
     */
    private static final String STATUS_PREF                 = "STATUS";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status                  = PlaylistStatus.UNKNOWN;

    /**
     * The read or write and the expansion in progress, held so that onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Once set by CANCEL it is not reset for this instance, so any LOAD or EXPAND still handled by
     * the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance within the process; LOAD, EXPAND and
     * setLoadedPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1624005884_de1529bab5_PlaylistManager()
    {
        super("Audioplayer_1624005884_de1529bab5_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness test off, since loadPlaylist checks age only when
     * maxAgeMillis is positive; without this extra, onHandleIntent would default to one day.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1624005884_de1529bab5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed read
     * gives ERROR_LOADING; a cancelled one leaves the status unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Replaced on every load so that a cancel reaches the read now running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the read, so the time the read takes never counts toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long ageMillis = nowMillis - playlistFile.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                    // 90000000 exceeds the limit and the file is STALE; a timestamp in the future
                    // gives a negative age and is STALE too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException filenotFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * whether or not the service runs; an absent key gives UNKNOWN, and a stored name matching no
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that a later SAVE writes or EXPAND uses as its template.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist (for example SAVE before any load) or a null or empty filename ends in
        // ERROR_SAVING plus an error broadcast; a null filename is left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy skips cancelling it while the status is SAVING, so
            // a write in progress runs to the end.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the in-memory copy and the persisted one stay
     * equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker goes on and
     * before any broadcast that follows it.
     */
    private void saveStatus(String statusPref, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(statusPref, status.name());
                editor.commit(); // instead of .apply()
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set the failing status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * All three checks read the persisted status and are true only while that status is still the
     * in-progress value.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper needs this, and IntentService only calls onHandleIntent after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running read is cancelled unless a save is under way; the builder below is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (playlistFile != null)
                if (playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent can be null when the system restarts the service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the filename is checked, so isLoadingOrExpanding turns true
                // from here on.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 86400000 ms is 24 × 60 × 60 × 1000, one day, when the caller gives no
                // max age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested first because a cancelled read returns null and
                    // leaves the status at LOADING; without this branch it would go out as
                    // PLAYLIST_NOT_LOADED with status LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra says why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers calling getLoadedPlaylist already get
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename, without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The template is read once; without one, EXPAND fails with ERROR_EXPANDING and no
                // playlist id.
                Playlist templatePlaylist = loadedPlaylist;
                if (templatePlaylist != null)
                {
                    String oldPlaylistId = templatePlaylist.id;
                    // Each missing extra gives 0, which getStringArray cannot resolve, so callers
                    // pass all four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename still passes
                    // this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived earlier stops EXPAND before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else {
                        if (templatePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the template's id and name and copies its
                                // folder, source, description and type; only the tracks come from
                                // the four arrays.
                                playlistBuilder = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.folder = templatePlaylist.folder;
                                    playlistBuilder.source = templatePlaylist.source;
                                    playlistBuilder.description = templatePlaylist.description;
                                    playlistBuilder.type = templatePlaylist.type;
                                    playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand or onDestroy makes the built result
                    // discarded, even if build returned one.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            // AudioService is told of the expansion before loadedPlaylist is
                            // replaced and PLAYLIST_EXPANDED goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (playlist != null && saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is persisted here and again inside savePlaylist; with no loaded playlist
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy; the CANCEL intent still goes to super and is queued, but onHandleIntent
        // matches no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
