/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both by local broadcast and as a status name stored in private
 * SharedPreferences, which readStatus and the isX helpers read from any context. A load reads a
 * playlist file, rejects it when too old, hands it to AudioService and keeps it in the static
 * currentPlaylist. An expand rebuilds that kept playlist from four string-array resources and can
 * then save it, and a save writes currentPlaylist to a named file, so both depend on an earlier
 * load or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread,
 * which sets volatile flags and the state of the file or builder in use; the worker checks these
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

/**
 * <p/>
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager extends IntentService {
  /**
   * Name of the SharedPreferences file that holds the "STATUS" key, and the base of getKeyPrefix.
   */
  private static final String PLAYLIST_MANAGER = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager";

  /**
   * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
   * instead.
   */
  private static final String ACTION_LOAD = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.action.CANCEL";

  /**
   * Result actions are sent through LocalBroadcastManager, so only receivers registered with that
   * manager in this process get them.
   */
  private static final String BROADCAST_ERROR = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.melbebex.djakusukadia.Audioplayer_1624005373_e2ff1fe6d7.PlaylistManager.broadcast.PLAYLIST_SAVED";


  private static final String EXTRA_FILENAME = "com.melbebex.djakusukadia.PlaylistManager.extra.FILENAME";
  /**
   * When this extra is absent, a load uses 86400000 ms as its limit; loadIntent always puts 0,
   * which turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISEC = "com.melbebex.djakusukadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.melbebex.djakusukadia.PlaylistManager.extra.STATUS";

  /**
   * Resource ids of the string arrays an expand reads; an absent extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melbebex.djakusukadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melbebex.djakusukadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives a single service instance and is shared with the static accessors and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Last status set on this instance; broadcastError and the not-loaded broadcast send its name,
   * so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread; nothing resets it,
   * so it stays true for the life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * The file and builder in use are kept in fields so onStartCommand and onDestroy can cancel them
   * from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;

  /**
   * Assigned in onCreate; the broadcast methods need onCreate to have run first.
   */
  private LocalBroadcastManager broadcastManager;


  public Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager() {
    super("Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager");
  }

  /**
   * Builds an explicit load request for startService; the max age of 0 makes loadPlaylist skip the
   * staleness check.
   */
  static Intent loadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
    return intent;
  }

  /**
   * Load the Playlist file
   *
   * @return Playlist
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
    // Returns null for a missing file, a read error, a failed or cancelled read, or a stale file,
    // storing NOT_FOUND, ERROR_LOADING or STALE; only a readable, fresh file yields a playlist and
    // FRESH.
    Playlist resultPlaylist = null;

	  // Load and deserialize playlist
	  playlistFile = new Playlist.PlaylistFile();
	  if (playlistFile != null) {
		  try {
			  // The time is taken before read(), so time spent reading the file does not count
			  // toward the playlist's age.
			  long currentTimeMs = System.currentTimeMillis();
			  playlistFile.read(this, fileName);

			  // A failed load stores ERROR_LOADING. A cancelled one leaves the status at whatever
			  // was last stored.
			  if (playlistFile.hasFailed()) {
				  setStatus(PlaylistStatus.ERROR_LOADING);
			  }
			  if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				  return resultPlaylist;
			  }

			  // Example: reading starts at 10000 and the file's timestamp is 4000, so the age is
			  // 6000; with a limit of 5000 the playlist is STALE.
			  long loadedAge = (currentTimeMs - playlistFile.timestamp);

			  // A limit of 0 or less disables the check; a negative age, meaning a timestamp later
			  // than the clock, also counts as stale.
			  if ((maxAgeMillisec > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillisec))) {
				  setStatus(PlaylistStatus.STALE);
				  return resultPlaylist;
			  }

			  // On success AudioService gets the playlist here; onHandleIntent then stores it in
			  // currentPlaylist and broadcasts it.
			  resultPlaylist = playlistFile.getPlaylist(this);
			  setStatus(PlaylistStatus.FRESH);

			  // Set the playlist on the audio service
			  AudioService.onPlaylistLoaded(resultPlaylist);


		  } catch (FileNotFoundException e) {
			  // FileNotFoundException is a subclass of IOException, so it must be caught first to
			  // report NOT_FOUND apart from other read errors.
			  setStatus(PlaylistStatus.NOT_FOUND);

		  } catch (IOException e) {
			  e.printStackTrace();
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }

	  return resultPlaylist;
  }

  /**
   * Reads the persisted status name, giving UNKNOWN when the key has never been written; valueOf
   * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(name);
      }
    }

    return result;
  }

  public static String getKeyPrefix() {
    return PLAYLIST_MANAGER + '.';
  }

  /**
   * Lets other code supply the playlist that later expand and save requests act on without loading
   * one.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save the playlist to a file
   */
  private void savePlaylist(Playlist saving, String fileName) {
    // A null playlist or a null or empty file name fails at once with ERROR_SAVING; a null name
    // leaves the filename extra out of the error broadcast.
    if (saving == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    // Storing SAVING before the write stops onDestroy from cancelling this file while it is being
    // written.
    setStatus(PlaylistStatus.SAVING);

    playlistFile = new Playlist.PlaylistFile(saving);
    if (playlistFile == null) {
      return;
    }

    try {
      // SAVED is stored before the broadcast, so a receiver that calls readStatus already sees the
      // final state.
      playlistFile.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Sets the status and stores it, so UI can query
   */
  private void setStatus(PlaylistStatus value) {
    // Keeps the field and the persisted copy in step: the field feeds broadcasts, the copy feeds
    // readStatus.
    status = value;
    putStatus("STATUS", value);
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Save the status to SharedPreferences, so UI can query
   */
  private void putStatus(String key, PlaylistStatus value) {
    // Uses the same file and "STATUS" key that readStatus reads; commit writes synchronously on
    // the worker thread, so the value is stored before the next step runs.
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();

    if (editor == null) {
      return;
    }

    editor.putString(key, value.name());

    editor.commit();
  }

  /**
   * Send an error to intent recievers
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers why the request failed, for example CANCELLED_LOADING or
    // ERROR_SAVING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status rather than an instance field, so any component can ask
   * without a running service; a final state such as SAVED or FRESH makes all three false.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);

    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);

    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // On shutdown an unfinished read is cancelled unless a save is in progress, while an
    // unfinished build is always cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles the load, expand and save requests on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first, so isLoadingOrExpanding is true for the whole load, including
        // the empty-name failure.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

        // Cancellation is checked after the load and overrides whatever loadPlaylist stored,
        // including a builder left cancelled by an earlier expand.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember the loaded playlist
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            // Receivers get both the file name and the playlist id to match the result with their
            // request.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          return;

        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason loadPlaylist stored, such as NOT_FOUND, STALE or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is stored before any check, so even the no-playlist error path passes through
        // it.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanding = currentPlaylist;
        if (expanding != null) {
          String playlistId = expanding.id;
          Playlist expanded = null;
          boolean saveAfterExpanding;

          // Callers must supply all four ids; getStringArray throws Resources.NotFoundException
          // for an id with no array, such as the default 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
              titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
              descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
              trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null name passes the empty-string test: with the flag set, save still runs, and
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expanding.id);
            return;
          } else if (expanding != null) {
            Resources res = getResources();

            if (res != null) {
              // The builder is stored in the field before building, so a cancel arriving meanwhile
              // can reach it.
              playlistBuilder = new Playlist.PlaylistBuilder(expanding.id, expanding.name);

              if (playlistBuilder != null) {
                String[] files = res.getStringArray(filesResId),
                    titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId),
                    trackTypes = res.getStringArray(trackTypesResId);

                // Carry the playlist's details over to the builder.
                playlistBuilder.description = expanding.description;
                playlistBuilder.author = expanding.author;
                playlistBuilder.artwork = expanding.artwork;
                playlistBuilder.source = expanding.source;

                // The four arrays are passed together as parallel lists of track fields.
                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during the build wins over any result the build produced.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expanded != null) {
            // Success stores EXPANDED, notifies AudioService, replaces currentPlaylist and
            // broadcasts; an optional save then moves the status on to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            // Set the playlist on the audio service
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expanded;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
              return;
            }

          } else {
            // Reached when resources or the builder were unavailable or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

        } else {
          // No playlist has been loaded or set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an error.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, final int flags, final int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // Cancel what we're doing.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }

    // The superclass queues every intent, a cancel included, for onHandleIntent, which ignores
    // ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

}
