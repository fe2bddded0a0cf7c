/*
 * Keeps, in memory, the cache entries of one cache file and bounds their count by evicting the
 * least recently used entry. Reads, writes and changes all lock the map, and state changes are
 * reported to statusListener. An evicted entry's file is removed on a FileDeleteTask and the
 * outcome goes to deleteListener. read and write share one binary layout, so both must change
 * together.
 */
package com.melbebex.djakusukadia;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by URI, at most maxSize of them: adding one more
 * drops the least recently used, deletes its file and reports that to deleteListener. The
 * entries are saved to, and read from, a file of that name in the app's private files.
 */
class AudioCacheMap {

    /**
     * result is what FileDeleteTask reports for deleting toPath, the evicted URI's cache path.
     */
    interface CacheDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /**
     * Stands for "no map yet"; it keeps no entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before the null check, so clearing one from
     * another thread between check and call can't cause a NullPointerException.
     */
    volatile AudioCacheControl.CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    /**
     * Access order (third constructor argument true): get and put move an entry to the end, so
     * iteration runs from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put; with maxSize 3, the fourth distinct URI makes size 4, so
                // the eldest is dropped and its file deleted. With maxSize 0, as in EMPTY, any
                // added entry is dropped at once.
                if (size() <= maxSize) return false;
                deleteCacheFile(eldest.getKey());
                return true;
            }
        };
    }

    static AudioCacheMap read(Context context, String name) throws IOException {
        // Made with the service's current limit and no delete listener; a file holding more
        // entries than that limit evicts the oldest while reading and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // Layout: an int count, then per entry the key, the state name, the complete flag and
            // the progress int; a state name CacheState doesn't know makes valueOf throw
            // IllegalArgumentException, not IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /**
     * Writes the entries, least recently used first, so that read restores their order.
     */
    synchronized void write(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces any earlier file; closing the stream flushes the buffer, and a
        // failure surfaces as IOException.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Iterating the entry set doesn't count as access, so writing leaves the order
            // unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().complete);
                out.writeInt(entry.getValue().progress);
            }
        }
    }

    private void deleteCacheFile(final String fromUri) {
        final String path = getCachePath(fromUri);
        // A missing file starts no task, and the delete listener isn't called.
        if (new File(path).exists()) {
            new FileDeleteTask(result -> {
                // Read when the task reports, so the listener set at that moment is told, not the
                // one set at eviction.
                CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(fromUri, path, result);
            }).execute(path);
        }
    }

    /**
     * The entry of a URI, made READY if the map doesn't know it yet.
     */
    private CacheItem item(String fromUri) {
        // get counts as an access and moves the entry to most recent; putting a new entry may
        // evict the eldest.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(getCacheFileName(fromUri));
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Never null: an unknown URI gets CacheItem.empty(), and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String fromUri) {
        return getCacheItem(fromUri).state;
    }

    /**
     * A change of state is reported to statusListener.
     */
    synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = item(fromUri);
        // Setting the same state again leaves the listener untold.
        if (item.state != state) {
            item.state = state;
            AudioCacheControl.CacheStatusListener listener = statusListener;
            if (listener != null) listener.onStateChanged(fromUri, state);
        }
    }

    synchronized void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    synchronized void setProgressState(String fromUri, int percent, CacheItem.CacheState state) {
        // Both changes happen under one lock, so no other synchronized call sees the new progress
        // without the new state.
        setProgress(fromUri, percent);
        setState(fromUri, state);
    }

    synchronized void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    /**
     * True when the map has an entry for the URI, whatever its state.
     */
    synchronized boolean hasCacheFile(String fromUri) {
        // containsKey doesn't count as access, so asking leaves the order unchanged.
        return items.containsKey(fromUri);
    }

    /**
     * True when the URI's download completed.
     */
    synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map and then other; the CacheItem objects are put in as they are, so both
        // maps then hold the same items, and the puts can evict this map's eldest entries.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The app's own folder on external storage.
     */
    String getCacheDirectory() {
        // Reads no map state, so it needs no lock.
        return Environment.getExternalStorageDirectory() + "/Android/data/com.melbebex.djakusukadia/cache";
    }

    /**
     * A name that only this URI gives, ending in the URI's last path segment.
     */
    String getCacheFileName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        // nameUUIDFromBytes gives the same UUID for the same URI bytes; a URI whose last segment
        // is song.mp3 gets the UUID plus "-song.mp3", and one with no path gets the UUID alone.
        return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)) + (segment != null ? "-" + segment : "");
    }

    String getCachePath(String fromUri) {
        return getCacheDirectory() + "/" + getCacheFileName(fromUri);
    }

    /**
     * Where FileDownloader writes the URI's file until it is complete.
     */
    String getTempPath(String fromUri) {
        // Derived from the final cache path, so the two always match for a URI.
        return FileDownloader.tempPath(getCachePath(fromUri));
    }
}
