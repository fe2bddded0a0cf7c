/*
 * Keeps a map of cached audio items for a named cache file in memory and drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which report
 * back through local broadcasts to four inner receivers registered in onCreate. The current map
 * lives in cache, and currentFileName lets incoming broadcasts be matched to it. A static registry
 * maps names to maps so other components and later loads can find them. savingFileName and
 * loadingFileName stop duplicate saves and loads. pendingUrls and activeDownloads decide when the
 * foreground notification goes away and an unsaved map is written out. Outcomes are sent back out
 * as local broadcasts with the BROADCAST_* actions.
 */
package com.melbebex.djakusukadia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a Service for file cache.
 */
@SuppressWarnings({"FieldCanBeLocal", "DanglingJavadoc"})
public class AudioCacheService extends Service
		implements AudioCacheControl {

	/**
	 * Action to save cache
	 *
	 * <p>The following extras may be set:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	private static final String ACTION_SAVE_CACHE =
			"com.melbebex.djakusukadia.AudioCache.action.SAVE_CACHE";

	/**
	 * Action to load cached file
	 *
	 * <p>The following extras may be set:
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME}</li>
	 * </ul>
	 */
	private static final String ACTION_LOAD_CACHE =
			"com.melbebex.djakusukadia.AudioCache.action.LOAD_CACHE";

	/**
	 * Action to set a cache item; no work is done for it.
	 */
	private static final String ACTION_SET_ITEM =
			"com.melbebex.djakusukadia.AudioCache.action.SET_ITEM";

	/**
	 * Action to start the service
	 */
	private static final String ACTION_START =
			"com.melbebex.djakusukadia.AudioCache.action.START";

	/**
	 * Action to download the file
	 */
	private static final String ACTION_DOWNLOAD =
			"com.melbebex.djakusukadia.AudioCache.action.DOWNLOAD";

	/**
	 * Action to delete the file
	 */
	private static final String ACTION_DELETE =
			"com.melbebex.djakusukadia.AudioCache.action.DELETE";

	// Outgoing local broadcast actions, each sent by one of the broadcast helpers below.
	// STATUS_CHANGE carries the item state as its enum name in EXTRA_STATUS and the item key in
	// EXTRA_FILE.
	private static final String BROADCAST_STATUS_CHANGE =
			"com.melbebex.djakusukadia.AudioCache.broadcast.STATUS_CHANGE";
	// Sent by download when overwrite is false and the cached file already exists on disk, with
	// EXTRA_FROM_URI and EXTRA_TO_PATH.
	private static final String BROADCAST_ALREADY_IN_CACHE =
			"com.melbebex.djakusukadia.AudioCache.broadcast.ALREADY_IN_CACHE";
	// Sent when the downloader reports that a tracked item has started downloading.
	private static final String BROADCAST_DOWNLOADING =
			"com.melbebex.djakusukadia.AudioCache.broadcast.DOWNLOADING";
	// Sent after a download finishes, and also when the updater reports it has marked an item
	// downloaded in another cache file.
	private static final String BROADCAST_DOWNLOADED =
			"com.melbebex.djakusukadia.AudioCache.broadcast.DOWNLOADED";
	// Sent when a cached file was deleted, either through deleteCache or through the map's delete
	// listener.
	private static final String BROADCAST_DELETED =
			"com.melbebex.djakusukadia.AudioCache.broadcast.DELETED";
	// Carries EXTRA_ERROR_MESSAGE when a message is known. The message-less form puts an empty
	// EXTRA_FILE instead.
	private static final String BROADCAST_ERROR =
			"com.melbebex.djakusukadia.AudioCache.broadcast.ERROR";
	// Sent after a loaded cache file becomes current or is merged into the current map.
	private static final String BROADCAST_LOADED =
			"com.melbebex.djakusukadia.AudioCache.broadcast.LOADED";
	// Sent only after the saver reports SAVED for the name held in savingFileName.
	private static final String BROADCAST_SAVED =
			"com.melbebex.djakusukadia.AudioCache.broadcast.SAVED";
	// Sent when a save or load tracked by savingFileName or loadingFileName is cancelled.
	private static final String BROADCAST_CANCELLED =
			"com.melbebex.djakusukadia.AudioCache.broadcast.CANCELLED";

	/**
	 * Parcelable extra for com.melbebex.djakusukadia.extra.AUTOPLAY_INTENT
	 * when ACTION_DOWNLOAD is executed.
	 *
	 * @see #ACTION_DOWNLOAD
	 */
	public static final String EXTRA_AUTOPLAY_INTENT =
			"com.melbebex.djakusukadia.extra.AUTOPLAY_INTENT";
	// Key of an item in the cache map. It is used both on incoming commands and on every download
	// broadcast.
	public static final String EXTRA_FROM_URI =
			"com.melbebex.djakusukadia.extra.FROM_URI";
	// Target path of the cached file on disk.
	public static final String EXTRA_TO_PATH =
			"com.melbebex.djakusukadia.extra.TO_PATH";
	// Byte counts from PROGRESS broadcasts. They default to 0 when absent.
	public static final String EXTRA_PROGRESS_BYTES =
			"com.melbebex.djakusukadia.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
			"com.melbebex.djakusukadia.extra.TOTAL_BYTES";
	// When true, download skips the already-cached check. The intent sent on to FileDownloader
	// always carries false.
	public static final String EXTRA_OVERWRITE =
			"com.melbebex.djakusukadia.extra.OVERWRITE";
	// Name of a cache file (a map), used by save and load commands and by their result broadcasts.
	public static final String EXTRA_FILENAME =
			"com.melbebex.djakusukadia.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.melbebex.djakusukadia.extra.STATUS";
	public static final String EXTRA_FILE =
			"com.melbebex.djakusukadia.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.melbebex.djakusukadia.extra.ERROR_MESSAGE";
	// Set by loadCacheFile. The loader receiver then merges the loaded map into the current one
	// and deletes the loaded file.
	public static final String EXTRA_MERGE_AND_DELETE =
			"com.melbebex.djakusukadia.extra.MERGE_AND_DELETE";
	public static final String EXTRA_AUTOPLAY =
			"com.melbebex.djakusukadia.extra.AUTOPLAY";
	// With ACTION_SAVE_CACHE, saving happens only when hasPendingChanges is true.
	public static final String EXTRA_ONLY_IF_CHANGED =
			"com.melbebex.djakusukadia.extra.ONLY_IF_CHANGED";
	// Current wall-clock time in milliseconds, stamped on each intent sent to FileDownloader.
	public static final String EXTRA_TIMESTAMP =
			"com.melbebex.djakusukadia.extra.TIMESTAMP";

	// Static registry from cache file name to map, shared by all instances and created on first
	// put. ConcurrentHashMap refuses null keys and values, which is why putCacheMap turns a null
	// map into a removal.
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Maximum count of files to maintain.
	 */
	private static final int MAX_CACHE_SIZE = 1024;

	/**
	 * Returns the maximum count of files.
	 *
	 * @return Maximum count of files
	 */
	@SuppressWarnings("WeakerAccess")
	static int getMaxCacheSize() {
		// The same capacity is passed to every AudioCacheMap this service creates.
		return MAX_CACHE_SIZE;
	}

	/**
	 * Current file name which is downloaded and cached some files.
	 */
	private String currentFileName = "";

	/**
	 * NotificationManager
	 */
	private NotificationManager notificationManager;

	/**
	 * Builder for notification
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * LocalBroadcastManager
	 */
	LocalBroadcastManager localBroadcastManager;

	// Each receiver is created and registered once in onCreate, then unregistered and set to null
	// in onDestroy.
	private @Nullable
	FileDownloaderReceiver downloaderReceiver;
	private @Nullable AudioCacheSaverReceiver saverReceiver;
	private @Nullable AudioCacheLoaderReceiver loaderReceiver;
	private @Nullable	AudioCacheUpdaterReceiver updaterReceiver;
	// When non-null, cacheListener forwards every item state change to it after broadcasting.
	private @Nullable	AudioCacheControl.CacheStatusListener statusListener;
	/**
	 * Current running saver's file name.
	 */
	private String savingFileName;
	/**
	 * Current running loader's file name.
	 */
	private String loadingFileName;
	/**
	 * Pending file for starting a loader.
	 */
	private String pendingFileName;

	// Both times start at 0, so no save is pending until the first state change. lastSaveTime
	// moves only on a SAVED result for savingFileName. lastChangeTime moves on every state change
	// and after each load or merge.
	private long lastSaveTime;
	private long lastChangeTime;
	// URIs whose downloads this service is tracking. The set is created on first add and set back
	// to null once emptied, so null means no pending downloads.
	private Set<String> pendingUrls;
	// Count of foreground notifications shown for downloads. Terminal broadcasts for counted
	// downloads lower it. Once it reaches 0 (clamped there), the map is saved if changed and the
	// service leaves the foreground.
	private int activeDownloads;

	// Every call counts one more download. Reusing one notification id means startForeground
	// replaces the notification rather than adding another.
	private void showForegroundNotification(@NonNull Notification notification) {
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);
	}

	{
		// An empty pendingFileName means no load is waiting for a save to finish.
		pendingFileName = "";
	}

	// Null or empty names are ignored. A null map removes the entry, for example putCacheMap("a",
	// null) drops "a".
	public static void putCacheMap(String name, AudioCacheMap map) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(name, map);
				} else {
					cacheMaps.remove(name);
				}
			}
		}
	}

	// Returns null for a null or empty name, before any map has been registered, or when the name
	// is unknown.
	@Nullable
	public static AudioCacheMap getCacheMap(String name) {
		AudioCacheMap map = null;

		if (name != null && name.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(name);
			}
		}

		return map;
	}

	// Records a "notfound_"+name flag in private preferences named after this class, which
	// loadCacheFile checks to skip merge loads of that name. apply writes in the background.
	private static void setNotFound(Context context, String name) {
		if (name != null && name.length() > 0) {
			SharedPreferences preferences =
					context.getSharedPreferences(
							AudioCacheService.class.getSimpleName(),
							Context.MODE_PRIVATE);
			if (preferences != null) {
				@SuppressLint("CommitPrefEdits") @Nullable
				final
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}

	// Nothing happens when the name is empty, the map is null, or that name is already being
	// saved. The map is published in the static registry before the saver starts, because the
	// intent carries only the name. savingFileName is cleared again by the saver receiver.
	private void startSaving(String name, AudioCacheMap map) {
		if (name != null && name.length() > 0 &&
				map != null &&
				!name.equals(savingFileName)) {
			Intent intent =
					new Intent(this, AudioCacheSaver.class);

			putCacheMap(name, map);

			intent.putExtra(EXTRA_FILENAME, name);

			savingFileName = name;
			ContextCompat.startForegroundService(
					this, intent);
		}
	}

	// When no map is registered under the name, a fresh empty map becomes current at once (with
	// createIfEmpty true the current map is kept instead) and the file is loaded in the
	// background. Its LOADED broadcast calls back here with createIfEmpty true. When a map exists,
	// it takes over both listeners. Only if createIfEmpty is true does it also receive the entries
	// of the previous current map before replacing it.
	private void setCurrentFile(
			String name, boolean createIfEmpty) {
		// A null result also covers an empty name, because getCacheMap ignores empty names.
		AudioCacheMap cmap = getCacheMap(name);

		if (cmap == null) {
			// With createIfEmpty false (switching to a different file), the new name gets a fresh
			// empty map. With true, the existing entries are kept and registered under the new
			// name too.
			if (!createIfEmpty || cache == null) {
				cache = new AudioCacheMap(MAX_CACHE_SIZE,
						deleteListener);
			}
			cache.statusListener = cacheListener;
			putCacheMap(name, cache);

			startLoading(name);
		} else {
			cmap.deleteListener = deleteListener;
			cmap.statusListener = cacheListener;
			// The check cmap != cache prevents merging a map into itself when the registry already
			// holds the current map under this name.
			if (createIfEmpty && cache != null && cmap != cache) {
				cmap.mergeFrom(cache);
			}
			cache = cmap;
		}
		// Set last, and the receivers compare incoming cache file names against it to decide
		// whether a broadcast concerns the current map.
		currentFileName = name;
	}

	// Called when the last counted download ends and in onDestroy. It saves under the current name
	// only if something changed since the last successful save.
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaving(currentFileName, cache);
		}
	}

	// For example, a change at 1000 ms and a save at 900 ms gives true. A SAVED result at 1100 ms
	// makes it false until the next change.
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	// Built once and reused, so each PROGRESS update only changes text and progress on the same
	// builder. The "audio_cache" channel id matches the channel created in onCreate on Android O
	// and later.
	@NonNull
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(
							this.getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Handles FileDownloader broadcasts. A broadcast counts for this map when its cache file name
	// equals currentFileName, or when the current map already treats the URI as downloaded.
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;
			String fileName =
					intent.getStringExtra(
							"com.melbebex.djakusukadia.extra.AUDIO_CACHE_FILENAME");
			// isCurrent stays false when the broadcast carries no cache file name.
			if (fileName != null && fileName.equals(currentFileName)) {
				isCurrent = true;
			}

			// Adding the URI as pending makes the later terminal broadcast lower activeDownloads.
			// The set ignores a URI already added by download.
			if ("com.melbebex.djakusukadia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra(
								EXTRA_TO_PATH);

						cache.setState(
								fromUri,
								CacheItem.CacheState.DOWNLOADING);

						addPendingDownload(fromUri);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// This if is separate from the chain above, but only one branch can run because the
			// actions differ.
			if ("com.melbebex.djakusukadia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra(
								EXTRA_TO_PATH);

						cache.setComplete(fromUri, true);
						cache.setState(
								fromUri,
								CacheItem.CacheState.DOWNLOADED);

						boolean autoplay =
								intent.getBooleanExtra(
										EXTRA_AUTOPLAY,
										false);
						// The caller's PendingIntent is sent once the file is ready. A cancelled
						// PendingIntent is ignored.
						if (autoplay) {
							PendingIntent autoplayIntent =
									intent.getParcelableExtra(
											EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {}
							}
						}

						// activeDownloads is lowered only for downloads this service counted
						// (pending) or for the current file. Unrelated broadcasts leave the count
						// alone.
						boolean removed = false;
						if (isCurrent || isPendingDownload(fromUri)) {
							removed = true;
						}

						// The URI is removed whether or not it was counted. The set is dropped
						// once empty so that null keeps meaning empty.
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// When the last counted download ends, pending changes are saved and the
						// notification is removed (true removes it).
						if (removed) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download that belongs to another cache file, AudioCacheUpdater records
					// it in that file. It gets all original extras plus the file name, key and
					// path, and its results arrive at AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						String toPath = intent.getStringExtra(
								EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {

							Intent updaterIntent =
									new Intent("com.melbebex.djakusukadia.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											AudioCacheService.this.getApplicationContext(),
											AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.melbebex.djakusukadia.extra.AUDIO_CACHE_FILENAME",
									fileName);
							updaterIntent.putExtra("com.melbebex.djakusukadia.extra.KEY", fromUri);
							updaterIntent.putExtra("com.melbebex.djakusukadia.extra.PATH", toPath);

							ContextCompat.startForegroundService(
									AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.melbebex.djakusukadia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isDownloaded(fromUri)) {
						long bytes =
								intent.getLongExtra(
										EXTRA_PROGRESS_BYTES,
										0);
						long total =
								intent.getLongExtra(
										EXTRA_TOTAL_BYTES,
										0);

						String toPath = intent.getStringExtra(
								EXTRA_TO_PATH);
						// notification text is the last path segment
						String fileTitle = "";
						if (toPath != null) {
							fileTitle = toPath;
							// '/' is tried first, then '\\'. For example "/x/y/a.mp3" becomes
							// "a.mp3", a path with no separator stays whole, and a null path gives
							// empty text.
							int pos = fileTitle.lastIndexOf('/');
							if (pos < 0) {
								pos = fileTitle.lastIndexOf('\\');
							}
							if (pos >= 0) {
								fileTitle = fileTitle.substring(pos + 1);
							}
						}

						// The long byte counts are narrowed to int for setProgress, which takes
						// the maximum first and the current value second.
						Notification notification =
								getNotificationBuilder()
										.setContentText(fileTitle)
										.setProgress(
												(int) total,
												(int) bytes,
												false)
										.build();

						// Using the foreground notification's id replaces that notification
						// instead of posting another.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
			} else if ("com.melbebex.djakusukadia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isDownloaded(fromUri)) {
						cache.setState(
								fromUri,
								CacheItem.CacheState.CANCELLED);

						boolean removed = false;
						if (isCurrent || isPendingDownload(fromUri)) {
							removed = true;
						}

						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						if (removed) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.melbebex.djakusukadia.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.isDownloaded(fromUri)) {
						cache.setState(
								fromUri,
								CacheItem.CacheState.ERROR);

						String errorMessage =
								intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}

						boolean removed = false;
						if (isCurrent || isPendingDownload(fromUri)) {
							removed = true;
						}

						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						if (removed) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Reacts only to results for the name in savingFileName. Every outcome clears that guard and
	// starts any load waiting in pendingFileName.
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime. After cancel or error, changes
					// stay pending for the next saveIfChanged.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(name);

					savingFileName = "";

					// A load that waited for this save starts now, and the pending name is then
					// cleared.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);

						pendingFileName = "";
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFileName)) {
					broadcastCancelled(name);

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);

						pendingFileName = "";
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);

						pendingFileName = "";
					}
				}
			}
		}
	}

	// Handles AudioCacheLoader results, both normal loads of the current file and merge loads
	// started by loadCacheFile.
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
									false);
					// In a merge load, the loaded map takes the current entries, becomes the
					// current map under currentFileName, and its own file is deleted, flagged as
					// not found and removed from the registry.
					if (mergeAndDelete) {
						boolean changed = false;

						// The current file is never merged into itself.
						if (name.length() > 0 && !name.equals(currentFileName)) {
							AudioCacheMap cmap = getCacheMap(name);

							if (cmap != null) {
								cmap.deleteListener = deleteListener;
								cmap.statusListener = cacheListener;
								if (cmap != cache && cache != null) {
									// Example: current "a" holds X and loaded "b" holds Y. The map
									// now holds Y and X, registered as "a", and b's file is
									// deleted.
									cmap.mergeFrom(cache);
								}

								cache = cmap;
								putCacheMap(currentFileName, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. FileDeleteTask deletes the file in the
								// background, and its result is not used.
								final File file =
										AudioCacheService.this.getFileStreamPath(name);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task =
											new FileDeleteTask(
													new FileDeleteTask.DeleteCallback() {
														@Override
														public void onResult(boolean result) {
															// the merged file is gone either way
														}
													});
									task.execute(path);
								}

								setNotFound(AudioCacheService.this, name);

								if (name.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(name);
									}
								}

								changed = true;
							}
						}
						// changed is true only when a loaded map was found. Stamping
						// lastChangeTime makes the next saveIfChanged write the merged result
						// under the current name.
						if (changed) {
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(name);
						}
					} else {
						// A normal load is accepted only for the current file. Passing true merges
						// entries gathered while loading into the loaded map.
						if (name.equals(currentFileName)) {
							setCurrentFile(name, true);

							if (name.equals(pendingFileName)) {
								pendingFileName = "";
							}

							// The loaded map counts as changed, so it is written back on the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(name);

							loadingFileName = "";
						}
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(loadingFileName)) {
					broadcastCancelled(name);

					loadingFileName = "";
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete =
						intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
								false);
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, name);
				} else {
					if (name != null && name.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete =
						intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
								false);
				if (!mergeAndDelete) {
					if (name != null && name.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	// Handles AudioCacheUpdater results for downloads that belonged to another cache file, with
	// the same count bookkeeping as the downloader receiver.
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.melbebex.djakusukadia.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.melbebex.djakusukadia.extra.PATH");

					boolean autoplay =
							intent.getBooleanExtra(EXTRA_AUTOPLAY,
									false);
					if (autoplay) {
						PendingIntent autoplayPending =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayPending != null) {
							try {
								autoplayPending.send();
							} catch (PendingIntent.CanceledException ignore) {}
						}
					}

					// DOWNLOADED is broadcast in both branches. Only a pending key also lowers
					// activeDownloads and may end the foreground state.
					if (isPendingDownload(key)) {
						broadcastDownloaded(key, path);

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.melbebex.djakusukadia.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.melbebex.djakusukadia.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// A second request for the name already loading is ignored. loadingFileName is cleared by the
	// loader receiver when a result arrives.
	final void startLoading(String name) {
		if (name != null && name.length() > 0 &&
				!name.equals(loadingFileName)) {
			Intent intent =
					new Intent(this,
							AudioCacheLoader.class);

			intent.putExtra(EXTRA_FILENAME,
					name);

			loadingFileName = name;
			// The loader is started with startService, not as a foreground service as the saver
			// is.
			startService(intent);

			if (name.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	// Always saves the current map, even under a name that is not currentFileName.
	private void saveCache(String fileName) {
		startSaving(fileName, cache);
	}

	// All outgoing broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they
	// reach only receivers in this process.
	private void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(
			String fromUri,
			String toPath) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(
			String fromUri,
			String toPath) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(
			String fromUri,
			String toPath) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_ERROR_MESSAGE, message);

		localBroadcastManager.sendBroadcast(intent);
	}

	// Carries no message, only an empty EXTRA_FILE.
	final void broadcastError() {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILE, "");

		localBroadcastManager.sendBroadcast(intent);
	}

	// The set ignores duplicates, so adding a URI twice still needs only one removal.
	private void addPendingDownload(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}

		pendingUrls.add(fromUri);
	}

	// Null-safe: a null URI or a missing set gives false.
	final boolean isPendingDownload(@Nullable String fromUri) {
		return pendingUrls != null &&
				fromUri != null && pendingUrls.contains(fromUri);
	}

	final void broadcastLoaded(String name) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, name);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String name) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, name);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String name) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, name);

		localBroadcastManager.sendBroadcast(intent);
	}

	public AudioCacheService() {
		super();
	}

	// Each bind returns a new LocalBinder that wraps this instance.
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(
				AudioCacheService.this);
	}

	// Returning true makes the system call onRebind for later binds instead of onBind.
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// localBroadcastManager is assigned first because registration and every broadcast helper use
	// it. The low-importance channel is hidden on the lock screen, with no badge, lights or
	// vibration.
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The instance initializer has already created a map. It is replaced only if it is null or
		// the EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
		}
		// Connects item state changes to lastChangeTime, to the status broadcast and to
		// statusListener.
		cache.statusListener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.melbebex.djakusukadia.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melbebex.djakusukadia.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melbebex.djakusukadia.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.melbebex.djakusukadia.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melbebex.djakusukadia.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver =
					new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver =
					new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The saving guard starts empty, so the first save for any name can run.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver =
					new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						loaderReceiver, filter);
				// The loading guard starts empty, so the first load for any name can run.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.melbebex.djakusukadia.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver =
					new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(
						updaterReceiver, filter);
			}
		}
	}

	// Receivers are unregistered first, so no result arrives while the service tears down.
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					loaderReceiver);
			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run while cache is still set, because startSaving ignores a null map. The
		// listeners are detached afterwards.
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Dispatches on the intent action. ACTION_START and ACTION_SET_ITEM do no work beyond starting
	// the service. START_NOT_STICKY means the system does not recreate the service after killing
	// it.
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String name =
					intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the current file name.
			if ((name == null || name.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				name = currentFileName;
			}

			boolean onlyIfChanged =
					intent.getBooleanExtra(
							EXTRA_ONLY_IF_CHANGED, false);
			// For example, with onlyIfChanged true and no change since the last save, nothing is
			// saved.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCache(name);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String name =
					intent.getStringExtra(EXTRA_FILENAME);
			if ((name == null || name.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				name = currentFileName;
			}

			startLoading(name);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite =
					intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay =
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}
		return START_NOT_STICKY;
	}

	// The current map. It is replaced by setCurrentFile and by the merge branch of the loader
	// receiver.
	private AudioCacheMap cache;

	private @Nullable
	AudioCacheMap.CacheDeleteListener deleteListener;
	private @Nullable AudioCacheControl.CacheStatusListener cacheListener;

	{
		deleteListener =
				new AudioCacheMap.CacheDeleteListener() {
					@Override
					public void onDeleteResult(String fromUri, String toPath, boolean result) {
						if (result) {
							broadcastDeleted(fromUri, toPath);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				};
		cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
		cacheListener =
				new AudioCacheControl.CacheStatusListener() {
					@Override
					public void onStateChanged(String key, CacheItem.CacheState state) {
						// Every state change marks the map dirty, which is what hasPendingChanges
						// compares against lastSaveTime.
						lastChangeTime = System.currentTimeMillis();

						broadcastStatusChange(key, state);

						if (statusListener != null) {
							statusListener.onStateChanged(key, state);
						}
					}
				};
	}

	// The state is sent as its enum name and the item key as EXTRA_FILE.
	void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
		Intent changeIntent =
				new Intent();
		changeIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		changeIntent.putExtra(EXTRA_STATUS, state.name());
		changeIntent.putExtra(EXTRA_FILE, fileName);

		localBroadcastManager.sendBroadcast(changeIntent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent errorIntent =
				new Intent();
		errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		errorIntent.putExtra(EXTRA_FILE, fromUri);

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean startDownload(String fromUri) {
		// A plain download: no overwrite, no autoplay, no PendingIntent.
		return download(fromUri, false, false, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A URI that is already downloading returns true without starting a second download.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// When a cache entry exists but its file is gone from disk, the code falls through and
			// downloads again.
			if (!overwrite && cache.hasCacheFile(fromUri)) {
				String path = cache.getCachePath(fromUri);
				final File file = new File(path);
				if (file.exists()) {
					cache.setState(
							fromUri,
							CacheItem.CacheState.READY);
					broadcastAlreadyCached(fromUri, path);
					return true;
				}
			}

			// Without a network it returns false and leaves the item state unchanged.
			if (NetworkUtils.isNetworkAvailable()) {
				cache.setState(
						fromUri,
						CacheItem.CacheState.QUEUED);
				File parent = new File(cache.getCacheDirectory());
				// The result of mkdirs is not checked, and an existing directory is fine.
				parent.mkdirs();

				// The temporary path is stored on the item before the downloader starts.
				String tempName = cache.getTempPath(fromUri);
				cache.setTempPath(fromUri, tempName);

				Intent intent =
						new Intent(this, FileDownloader.class);

				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getCachePath(fromUri));
				intent.putExtra("com.melbebex.djakusukadia.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current file name goes with the download so its broadcasts can be matched
				// back to this map, or handed to the updater when the current file has changed
				// since.
				intent.putExtra("com.melbebex.djakusukadia.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (pendingIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT,
							pendingIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);

				// A response of type text/html is listed as unacceptable for the download.
				ArrayList<String> unacceptableMimes = new ArrayList<>();
				unacceptableMimes.add("text/html");
				intent.putStringArrayListExtra("com.melbebex.djakusukadia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

				// The foreground notification and the activeDownloads increment come only with a
				// started download, whose terminal broadcast lowers the count again.
				showForegroundNotification(
						getNotificationBuilder()
								.setContentText("")
								.build());

				// startService returns before the download runs, so the URI is marked pending
				// before any downloader broadcast for it is handled.
				startService(intent);

				addPendingDownload(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		// Only queued or downloading items get a cancel request. Counts are adjusted when the
		// CANCELLED broadcast arrives.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state =
					cache.getState(fromUri);

			if (state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent =
						new Intent("com.melbebex.djakusukadia.FileDownloader.action.CANCEL",
								null, getApplicationContext(),
								FileDownloader.class);

				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra("com.melbebex.djakusukadia.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(intent);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean deleteCache(final String fromUri) {
		// Returns false without a network or without a cache file for the URI. It returns true
		// once the file is known, even when the path is empty or the deletion is still running.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkUtils.isNetworkAvailable()) {
				if (cache.hasCacheFile(fromUri)) {
					final String path = cache.getCachePath(fromUri);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						// An existing file is deleted in the background, and the outcome is
						// broadcast from the callback.
						if (file.exists()) {
							FileDeleteTask task =
									new FileDeleteTask(
											new FileDeleteTask.DeleteCallback() {
												@Override
												public void onResult(boolean result) {
													if (result) {
														cache.setComplete(fromUri, false);
														cache.setState(
																fromUri,
																CacheItem.CacheState.READY);

														broadcastDeleted(
																fromUri,
																path);
													} else {
														broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
													}
												}
											});
							task.execute(path);
						} else {
							// If the file is already gone, only the item is reset, and nothing is
							// broadcast.
							cache.setComplete(fromUri, false);
							cache.setState(
									fromUri,
									CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// Without a map, CacheItem.empty() is returned.
		if (cache != null) {
			return cache.getCacheItem(fromUri);
		}

		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	// Item setters pass through to the current map and do nothing when there is none.
	public final void setProgressState(String fromUri, int percent, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setProgressState(fromUri, percent, state);
		}
	}
	public final void setProgress(String fromUri, int percent) {
		if (cache != null) {
			cache.setProgress(fromUri, percent);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setState(String fromUri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(fromUri, state);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setComplete(String fromUri, boolean value) {
		if (cache != null) {
			cache.setComplete(fromUri, value);
		}
	}

	@Override
	public final String getCacheFileName(String fromUri) {
		if (cache != null) {
			return cache.getCacheFileName(fromUri);
		}
		return "";
	}

	// Merges another cache file into the current one through the loader. Names flagged as not
	// found and the current file itself are skipped. loadingFileName is not touched, so a merge
	// load can run alongside a normal load.
	@Override
	public final void loadCacheFile(final String name) {
		if (name.length() > 0) {
			boolean notFound = false;
			if (name.length() > 0) {
				SharedPreferences preferences =
						getSharedPreferences(
								AudioCacheService.class.getSimpleName(),
								Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + name, false);
				}
			}
			if (!notFound) {
				if (!name.equals(currentFileName)) {
					Intent intent =
							new Intent(this,
									AudioCacheLoader.class);

					intent.putExtra(EXTRA_FILENAME,
							name);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

					startService(intent);
				}
			}
		}
	}

	/**
	 * Makes the given file the current cache file; the previous one is saved first.
	 */
	public final void switchCacheFile(String name) {
		if (name.length() > 0) {
			if (cache != null) {
				if (name.equals(currentFileName)) {
					return;
				}
				// When there is no current name yet, the current entries move to the new name
				// (createIfEmpty true).
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(name, true);
					return;
				}
				// The old map is registered and saved before switching. setCurrentFile with false
				// then gives the new name its registered map or a fresh one, without merging.
				putCacheMap(currentFileName, cache);
				saveCache(currentFileName);
			}
			// Also reached when cache is null, in which case the new name gets a fresh map or its
			// registered one.
			setCurrentFile(name, false);
		}
	}

	// Returns false when there is no current map.
	public final boolean isDownloaded(String fromUri) {
		if (cache != null) {
			return cache.isDownloaded(fromUri);
		}
		return false;
	}

	@Override
	public final boolean hasCacheFile(String fileName) {
		if (cache != null) {
			return cache.hasCacheFile(fileName);
		}
		return false;
	}

		@Nullable
		@Override
		public final String getCachePath(String fileName) {
			// Returns an empty string when there is no current map.
			if (cache != null) {
				return cache.getCachePath(fileName);
			}
			return "";
		}

	}
