/*
 * Handles queued download requests one at a time on the IntentService worker thread, writing each
 * response to a temp file and moving it to the target only when all of it arrived. A CANCEL intent
 * is caught in onStartCommand on the main thread and stored as a time in cancelTimes.
 * onHandleIntent checks that time before starting and after every chunk. Every stage is reported
 * through LocalBroadcastManager with the request's extras copied in.
 */
package com.melbebex.djakusukadia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI into a temp file beside EXTRA_TO_PATH and renames it there once complete. It
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the
 * request's extras, so the cache file name, the autoplay flag and its PendingIntent go back.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.melbebex.djakusukadia.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melbebex.djakusukadia.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.melbebex.djakusukadia.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melbebex.djakusukadia.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The time of the latest CANCEL for each URI: it stops the downloads of that URI requested
     * up to then.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so a running download
        // sees the cancel. The CANCEL intent is still queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without a timestamp counts from now, so it stops every download of that URI
            // requested up to this moment.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Where the file for toPath is written until it is complete.
     */
    static String tempPath(String toPath) {
        return toPath + ".tmp";
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request with no timestamp reads as 0, so any stored cancel stops it. Example: a cancel
        // at 1500 stops requests stamped 1000 or 1500 but not one stamped 2000.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String event, Intent details) {
        // Request extras go in first and details second, so a detail key that is also in the
        // request wins. The added CATEGORY_DEFAULT means a receiver's filter must list that
        // category to match.
        Intent intent = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (details != null) intent.putExtras(details);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temp = new File(tempPath(target.getPath()));
        broadcast(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200-299 is an error: 304 / 100 gives 3 and fails, while 204 / 100
            // gives 2 and passes.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as the
            // total.
            long total = connection.getContentLength();
            long bytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                // isCancelled is checked after each chunk is written and reported, so a cancel
                // that arrives mid-download is seen once the next read returns. read returns -1 at
                // the end of the body, which ends the loop.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; cancelled = isCancelled(request)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    broadcast(request, "PROGRESS", new Intent()
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                }
            }
            // The streams are closed by this point, so the temp file holds every written byte
            // before it is deleted or renamed.
            if (cancelled) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
            } else if (temp.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // Whatever part of the temp file was written is removed, so a failed download leaves
            // no partial file behind.
            temp.delete();
            broadcast(request, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
