package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the remote streaming server that the app's shipped remote entries point at; it is
 * not part of the app. Serves on localhost only:
 * <ul>
 * <li>/live: an endless live stream (WAV, tones it generates itself), counting its listeners;</li>
 * <li>/7.html: the statistics "currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle" from its own state, in &lt;html&gt;&lt;body&gt;;</li>
 * <li>/playlist.m3u and /playlist.pls: lists of its remote files;</li>
 * <li>/audio/&lt;name&gt;.wav: short tone files it generates itself.</li>
 * </ul>
 * Start: {@code java stubs.StreamServer} (port from the system property stub.port, default 8765).
 */
public class StreamServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 16;
    // Bitrate of the live stream in kbit/s: mono 16-bit PCM.
    private static final int BITRATE = SAMPLE_RATE * BITS_PER_SAMPLE / 1000;
    private static final int MAX_LISTENERS = 32;
    // Each song of the live stream lasts this long before the next title comes on.
    private static final int SONG_MILLIS = 5000;
    private static final String[] SONG_TITLES = {"Low Hum", "Middle Bell", "High Whistle"};
    private static final int[] SONG_FREQUENCIES = {220, 440, 880};
    private static final String[] FILE_NAMES = {"first", "second"};
    private static final String[] FILE_TITLES = {"First Remote Tone", "Second Remote Tone"};
    private static final int[] FILE_FREQUENCIES = {330, 660};
    // A live listener is cut off after this long, so no stream runs on without end.
    private static final long MAX_STREAM_MILLIS = 10 * 60 * 1000;

    private HttpServer server;
    private ExecutorService executor;
    private long startMillis;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    public static void main(String[] args) throws IOException {
        final StreamServer streamServer = new StreamServer();
        streamServer.start(Integer.getInteger("stub.port", 8765));
        System.out.println("Stand-in stream server on http://localhost:" + streamServer.getPort() + "/");
    }

    /**
     * Starts serving on localhost; port 0 picks a free port (see getPort).
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        startMillis = System.currentTimeMillis();
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::statistics);
        server.createContext("/playlist.m3u", exchange -> send(exchange, "audio/x-mpegurl", m3u()));
        server.createContext("/playlist.pls", exchange -> send(exchange, "audio/x-scpls", pls()));
        server.createContext("/audio/", this::audioFile);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://localhost:" + getPort();
    }

    private String m3u() {
        final StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < FILE_NAMES.length; i++) {
            list.append("#EXTINF:-1,").append(FILE_TITLES[i]).append('\n')
                    .append(base()).append("/audio/").append(FILE_NAMES[i]).append(".wav\n");
        }
        return list.toString();
    }

    private String pls() {
        final StringBuilder list = new StringBuilder("[playlist]\n");
        for (int i = 0; i < FILE_NAMES.length; i++) {
            list.append("File").append(i + 1).append('=').append(base()).append("/audio/")
                    .append(FILE_NAMES[i]).append(".wav\n")
                    .append("Title").append(i + 1).append('=').append(FILE_TITLES[i]).append('\n');
        }
        list.append("NumberOfEntries=").append(FILE_NAMES.length).append("\nVersion=2\n");
        return list.toString();
    }

    private void statistics(HttpExchange exchange) throws IOException {
        final String line;
        synchronized (this) {
            // The stream status field is fixed at 1 here, whatever the state; a real stream server
            // reports 0 while it has no source.
            line = currentListeners + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + BITRATE + "," + SONG_TITLES[currentSong()];
        }
        send(exchange, "text/html", "<html><body>" + line + "</body></html>");
    }

    private int currentSong() {
        return (int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % SONG_TITLES.length);
    }

    private void audioFile(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        for (int i = 0; i < FILE_NAMES.length; i++) {
            if (path.equals("/audio/" + FILE_NAMES[i] + ".wav")) {
                final byte[] pcm = tone(FILE_FREQUENCIES[i], 0, SAMPLE_RATE);
                final byte[] wav = new byte[44 + pcm.length];
                System.arraycopy(wavHeader(pcm.length), 0, wav, 0, 44);
                System.arraycopy(pcm, 0, wav, 44, pcm.length);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wav);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /**
     * Streams tones in real time until the listener leaves, the server stops or the time limit
     * is reached.
     */
    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            final int chunkSamples = SAMPLE_RATE / 10;
            final long began = System.currentTimeMillis();
            for (long sample = 0; System.currentTimeMillis() - began < MAX_STREAM_MILLIS; sample += chunkSamples) {
                out.write(tone(SONG_FREQUENCIES[currentSong()], sample, chunkSamples));
                out.flush();
                Thread.sleep(100);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static byte[] tone(int frequency, long firstSample, int samples) {
        final byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            final short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * (firstSample + i) / SAMPLE_RATE));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    private static byte[] wavHeader(int dataLength) {
        final byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * BITS_PER_SAMPLE / 8);
        header[32] = BITS_PER_SAMPLE / 8;
        header[34] = BITS_PER_SAMPLE;
        put(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void put(byte[] bytes, int offset, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, bytes, offset, text.length());
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
