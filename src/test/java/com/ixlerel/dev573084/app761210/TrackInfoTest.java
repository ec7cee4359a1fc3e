/*
 * Runs PlaybackListeners against two servers: the stub StreamServer, whose figures follow its real
 * listeners, and a local HttpServer whose 7.html body each test sets. Each load asks for a URL
 * ending in /live, yet the test server handles only /7.html, so results parsed from it show that
 * statistics are read from the stream host's /7.html. load waits for the task and then runs the
 * main looper before returning whatever the listener stored. A page without the seven
 * comma-separated figures gives the shared empty result.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StreamServer;

/**
 * PlaybackListeners reading a stream server's 7.html statistics page: the stand-in stream server's,
 * and pages served by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Atomic because the server's handler threads read it while the test thread sets it; null
     * makes the handler answer 404.
     */
    private final AtomicReference<String> page = new AtomicReference<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the current page as 7.html, or 404 when there is none.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.get() == null ? new byte[0] : page.get().getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, so a 404 or an empty page sends headers only.
            exchange.sendResponseHeaders(page.get() == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private LoadResult load(String streamUri) throws Exception {
        AtomicReference<LoadResult> delivered = new AtomicReference<>();
        PlaybackListeners task = new PlaybackListeners(new TaskListener<LoadResult>() {
            @Override
            public void onComplete(LoadResult result) {
                delivered.set(result);
            }

            @Override
            public void onProgress(LoadResult progress) {
            }
        });
        // get() waits for the background work, but delivery to the listener may still be queued on
        // the main looper, which idle() runs.
        task.execute(streamUri).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if onComplete was never called.
        return delivered.get();
    }

    @Test
    public void listenerFiguresOfTheStubStreamFollowItsListeners() throws Exception {
        StreamServer stream = new StreamServer();
        stream.start(0);
        String live = "http://localhost:" + stream.getPort() + "/live";
        try {
            LoadResult before = load(live);
            assertEquals(0, before.currentListeners);
            assertEquals(1, before.serverStatus);
            // 128 is the stub's 8000 Hz times 16 bits per sample, divided by 1000.
            assertEquals(128, before.bitrate);
            assertTrue(before.getSongTitle().length() > 0);

            HttpURLConnection listener = (HttpURLConnection) new URL(live).openConnection();
            // Reading 44 bytes, the WAV header's size, ensures the stub has counted this listener
            // before statistics are requested.
            listener.getInputStream().read(new byte[44]);
            LoadResult during = load(live);
            // Disconnected only after the second load, so the listener is still counted in it.
            listener.disconnect();

            // The first load reported no listener, so it opened no /live stream, and all three
            // figures here come from the one connection.
            assertEquals(1, during.currentListeners);
            assertEquals(1, during.peakListeners);
            assertEquals(1, during.uniqueListeners);
        } finally {
            stream.stop();
        }
    }

    @Test
    public void statisticsPageOfTheStreamHostIsReadIntoTheResult() throws Exception {
        // The figures come in the order current, status, peak, max, unique, bitrate, title. The
        // title keeps its comma, so everything after the sixth figure is taken whole.
        page.set("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,9,100,2,128,Band - Song, live</body></html>");

        LoadResult result = load(base + "/live");

        assertEquals(3, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void pageThatIsNotStatisticsGivesTheEmptyResult() throws Exception {
        // Many commas but no leading numbers, so the page must be rejected rather than split into
        // fields.
        page.set("<html><body>Welcome, listener, to the radio, page, of, many, commas</body></html>");
        // assertSame requires the one shared empty instance, not an equal copy.
        assertSame(LoadResult.empty(), load(base + "/live"));

        // Three fields, fewer than the seven the statistics need.
        page.set("<html><body>1,1,1</body></html>");
        assertSame(LoadResult.empty(), load(base + "/live"));

        // No statistics page at all on the stream's host.
        page.set(null);
        assertSame(LoadResult.empty(), load(base + "/live"));
    }
}
