/*
 * Robolectric tests of the audio cache against a local HTTP server. The server sends a 20000-byte
 * body as audio, as an HTML page, or in two halves with a pause the test controls. Each test gets
 * a fresh AppHost and the cache service it created; commands run through AppHost.drain(), and
 * await() polls for work that finishes on other threads. The tests cover a full download, a
 * cancelled download, a download of a non-audio page, offline delete, least-recently-used eviction
 * in AudioCacheMap, and saving, reloading and merging the cache index through files.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev573084.app761210.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixlerel.dev573084.app761210.";
    /**
     * Filled with 7 in setUp; its length also sets each response's Content-Length.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * slowStarted opens once the slow handler has sent its first half; slowRelease then lets it
     * send the second.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 makes the server take a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", exchange -> answer(exchange, "audio/wav", false));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.wav", exchange -> answer(exchange, "audio/wav", true));
        // A pooled executor keeps a waiting slow handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Robolectric keeps the support library's singleton, with the receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = AppHost.install();
        // This is the same instance the host feeds intents to, so the tests read its state
        // directly.
        service = host.service(AudioCacheService.class);
    }

    /** Sends BODY; a slow answer sends it twice and waits for the test in between. */
    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The slow answer declares twice the body length, so the client sees the transfer still in
        // progress while the handler waits.
        exchange.sendResponseHeaders(200, slow ? 2 * BODY.length : BODY.length);
        OutputStream out = exchange.getResponseBody();
        out.write(BODY);
        if (slow) {
            out.flush();
            slowStarted.countDown();
            try {
                // Waits at most 5 s, so a test that never releases the latch does not hold the
                // handler thread forever.
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(BODY);
        }
        out.close();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting, so its thread can finish.
        slowRelease.countDown();
        server.stop(0);
        // The cache registry is static and outlives the test, so both names are set back to null
        // to keep one test's maps out of the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other.dat", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Polls for up to 5 s, idling the main looper every 10 ms so results posted from worker
     * threads get delivered. It fails by assertion once the time runs out.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws IOException {
        String uri = url("/a.wav");
        app.startService(action("DOWNLOAD", uri));
        // drain() runs the DOWNLOAD command and any services that command starts.
        host.drain();

        File file = new File(service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Once the download completes, the partial file is gone and the full file holds the
        // content.
        assertFalse(new File(service.getPartialPath(uri)).exists());
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        assertEquals(file.getPath(), service.getCachePath(item.fileName));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // a file already in the cache is not downloaded again and shows no notification
        assertTrue(service.download(uri));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelledOrRefusedDownloadLeavesNoFile() throws Exception {
        String slow = url("/slow.wav");
        service.download(slow);
        // The downloader is built here from the intent download() started, rather than through
        // drain(). This lets the test decide when its worker looper is idled while the server
        // holds back the second half.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Once the first half has been sent, the transfer is known to be in progress when the
        // cancel arrives.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        host.drain();
        // Lets the server send the rest, lets the downloader's worker finish, and has the main
        // looper deliver what it posted, all before the state is checked.
        slowRelease.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getPartialPath(slow)).exists());

        String page = url("/page");
        service.download(page);
        host.drain();
        // The page is served as text/html, and unlike the audio responses it ends in ERROR with no
        // file.
        assertEquals(CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/a.wav");
        service.setState(uri, CacheState.DOWNLOADED);
        service.setFlag(uri, true);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        // deleting a cached file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.startService(action("DELETE", uri));
        host.drain();
        // Deletion finishes off the main thread, so the test polls instead of asserting right
        // after drain().
        await(() -> !service.isCached(uri));
        assertFalse(file.exists());
        // After deletion the entry is still tracked, but it returns to READY.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        List<String> evicted = new ArrayList<>();
        // The map has capacity 2, and the listener records each evicted key with the success flag
        // it receives.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"http://h/a.wav", "http://h/b.wav"}) {
            map.setState(key, CacheState.DOWNLOADED);
            Files.write(new File(map.getFilePath(key)).toPath(), BODY);
        }
        File b = new File(map.getFilePath("http://h/b.wav"));
        // Reading a makes it more recent than b, so b becomes the least recently used entry.
        map.getItem("http://h/a.wav");
        // A third key exceeds the capacity of 2, so b is evicted with success true and its file
        // deleted, while a keeps its file and c is tracked.
        map.setState("http://h/c.wav", CacheState.QUEUED);

        assertEquals(Arrays.asList("http://h/b.wav true"), evicted);
        assertFalse(b.exists());
        assertFalse(map.isTracked("http://h/b.wav"));
        assertTrue(new File(map.getFilePath("http://h/a.wav")).exists());
        assertTrue(map.isTracked("http://h/c.wav"));
    }

    @Test
    public void savedIndexIsLoadedByTheNextServiceAndMergesAnotherFile() throws Exception {
        String uri = url("/a.wav");
        // Selecting the index file and draining lets the service load it before any entries are
        // set.
        service.setCurrentFile("audio_cache.dat");
        host.drain();
        service.setState(uri, CacheState.DOWNLOADED);
        service.setFlag(uri, true);
        // The save with ONLY_IF_CHANGED true still writes the file, since the state and flag
        // changed after loading.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.drain();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The next process starts with an empty registry.
        service.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Built directly instead of through host.service(), which would return the cached
        // instance, so this second instance has to read the saved file.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("audio_cache.dat");
        host.drain();
        assertTrue(next.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, next.getCacheItem(uri).state);

        String other = url("/b.wav");
        // A separate map with capacity 8 and no eviction listener, written to other.dat.
        AudioCacheMap otherMap = new AudioCacheMap(8, null);
        otherMap.setFlag(other, true);
        otherMap.write(app, "other.dat");
        next.mergeFromFile("other.dat");
        host.drain();
        // The merge deletes other.dat when it is done, so the file's absence marks completion.
        await(() -> !app.getFileStreamPath("other.dat").exists());
        AudioCacheMap current = AudioCacheService.getCache("audio_cache.dat");
        // Both the registry's map for the current file and the service see entries from both
        // files.
        assertTrue(current.isCached(other) && current.isCached(uri));
        assertTrue(next.isCached(other));
    }
}
