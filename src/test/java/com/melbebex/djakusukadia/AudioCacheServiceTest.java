/*
 * Exercises AudioCacheService end to end: downloading into the cache, a duplicate request, an HTML
 * answer, a cancel mid-download, deletion, switching and merging cache files, and the entry limit.
 * A local HTTP server serves each path, and a receiver records every AudioCache broadcast as
 * "EVENT subject". The tests assert on those records, the service's CacheItem states and the files
 * on disk. AsyncTasks run inline, and the main looper is idled by hand so broadcasts reach the
 * service and the receiver.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Drives AudioCacheService as the host would, through its action intents and the service its
 * LocalBinder hands back, with an HTTP server on 127.0.0.1. Host hands every intent the app
 * starts to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.melbebex.djakusukadia.AudioCache.action.";
    private static final String BROADCAST = "com.melbebex.djakusukadia.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final Host host = new Host();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The subject is the URI when the broadcast has one, else the cache file name, else
            // null, so records read like "SAVED first-cache" or "ERROR null".
            String subject = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (subject == null) subject = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            broadcasts.add(intent.getAction().substring(BROADCAST.length()) + " " + subject);
        }
    };
    /**
     * Holds back the second half of every /slow answer until cancelStopsARunningDownload or stop
     * counts it down.
     */
    private final CountDownLatch releaseSlowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        // AsyncTasks run their background work inline, on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Every path answers 200. /slow paths send 200,000 zero bytes and others send "audio of"
        // plus the path. .html paths get a text/html type, and everything else gets audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/slow") ? new byte[200_000] : ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Half the body is sent and flushed first, so a /slow download is mid-transfer
                // while the handler waits on the latch.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.startsWith("/slow")) releaseSlowAnswer.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache events are recorded; FileDownloader's own broadcasts, such as
        // PROGRESS, use a different prefix and never match.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only when the filter lists each of its categories, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind hands back the service instance that the tests call directly.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stop() {
        // LocalBroadcastManager outlives the test: the service and the receiver leave it
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees a /slow handler still waiting on the latch before the server stops.
        releaseSlowAnswer.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCommand(String action, String fromUri) {
        controller.withIntent(new Intent(ACTION + action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)).startCommand(0, 1);
    }

    private String cachedText(String uri) throws IOException {
        return new String(Files.readAllBytes(new File(service.getCachePath(uri)).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws IOException {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        startCommand("DOWNLOAD", first);
        startCommand("DOWNLOAD", second);
        host.handOn();
        assertEquals("audio of /first.mp3", cachedText(first));
        assertEquals("audio of /second.mp3", cachedText(second));
        for (String uri : new String[] {first, second}) {
            assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADED " + uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
            assertTrue(service.getCacheItem(uri).complete);
        }

        broadcasts.clear();
        // A second request for a cached URI returns true but only broadcasts ALREADY_IN_CACHE: no
        // service is started and the item stays READY.
        assertTrue(service.download(first, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.contains("ALREADY_IN_CACHE " + first));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(first).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // An empty URI is refused with false.
        assertFalse(service.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnError() {
        String page = url("/page.html");
        assertTrue(service.startDownload(page));
        host.handOn();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        // The ERROR record's subject is null, meaning that broadcast carries neither a URI nor a
        // file name.
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR null"));
        assertFalse(new File(service.getCachePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String slow = url("/slow.mp3");
        service.startDownload(slow);
        // handOnStarted must return before the download ends, since the server holds back the
        // body's second half until the latch is counted down.
        host.handOnStarted();
        // Polls until the service reports DOWNLOADING; each idle delivers the broadcasts queued on
        // the main looper.
        while (service.getCacheItem(slow).state != CacheItem.CacheState.DOWNLOADING) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(slow);
        // Hands the CANCEL intent on, so its time is stored while the download is still blocked.
        host.handOnStarted();
        // Released only after the cancel is stored, so the next chunk check sees it and the
        // download ends as CANCELLED.
        releaseSlowAnswer.countDown();
        host.handOn();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getCachePath(slow)).exists());
        assertFalse(new File(service.getCachePath(slow) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String track = url("/track.mp3");
        startCommand("DOWNLOAD", track);
        host.handOn();
        startCommand("DELETE", track);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.contains("DELETED " + track));
        assertFalse(new File(service.getCachePath(track)).exists());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);
        assertFalse(service.isDownloaded(track));
    }

    @Test
    public void switchSavesTheOldFileAndLoadCacheFileMergesAnother() throws IOException {
        String track = url("/switched.mp3");
        String before = url("/before.mp3");
        service.startDownload(before);
        host.handOn();
        service.switchCacheFile("first-cache");
        service.startDownload(track);
        host.handOn();
        assertTrue(service.isDownloaded(before));
        service.switchCacheFile("second-cache");
        host.handOn();
        // Switching away from first-cache saves it, and the track downloaded after the first
        // switch is not in the now-current cache file.
        assertTrue(broadcasts.toString(), broadcasts.contains("SAVED first-cache"));
        assertFalse(service.hasCacheFile(track));

        Robolectric.buildIntentService(AudioCacheLoader.class,
                new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "first-cache")).create().handleIntent();
        // After AudioCacheLoader handles first-cache, the map for that name shows the track that
        // was downloaded while first-cache was current.
        assertTrue(AudioCacheService.getCacheMap("first-cache").isDownloaded(track));

        service.loadCacheFile("first-cache");
        host.handOn();
        assertTrue(broadcasts.toString(), broadcasts.contains("LOADED first-cache"));
        assertTrue(service.isDownloaded(track));
        // Loading merges first-cache into the current cache and removes first-cache's file.
        assertFalse(app.getFileStreamPath("first-cache").exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        String track = url("/late.mp3");
        service.switchCacheFile("early-cache");
        host.handOn();
        service.startDownload(track);
        // The switch happens before handOn, so the download ends while later-cache is current.
        service.switchCacheFile("later-cache");
        host.handOn();
        assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADED " + track));
        assertFalse(service.hasCacheFile(track));
        // The finished download is still recorded in early-cache, the file that was current when
        // it started.
        assertTrue(AudioCacheMap.read(app, "early-cache").isDownloaded(track));
    }

    @Test
    public void moreEntriesThanTheMaximumDropTheOldest() throws IOException {
        String oldest = url("/oldest.mp3");
        File file = new File(service.getCachePath(oldest));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setState(oldest, CacheItem.CacheState.DOWNLOADED);
        // One DOWNLOADED entry plus getMaxCacheSize QUEUED ones exceeds the maximum by one, so the
        // oldest entry, the downloaded one, is dropped along with its file.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setState(url("/" + i + ".mp3"), CacheItem.CacheState.QUEUED);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasCacheFile(oldest));
        assertFalse(file.exists());
        assertTrue(broadcasts.toString(), broadcasts.contains("DELETED " + oldest));
    }
}
