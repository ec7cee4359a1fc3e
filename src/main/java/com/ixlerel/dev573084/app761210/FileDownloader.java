/*
 * IntentService that downloads one URL per request on its worker thread into a sibling .part file
 * and renames it onto TO_PATH once complete. It reports DOWNLOADING, throttled PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. Cancels go through the static cancelTimes
 * map: onStartCommand records them on the main thread, and onHandleIntent and isCancelled compare
 * them with each request's TIMESTAMP before and during the copy. Every broadcast is built by
 * broadcast(), so it echoes the request's URI and cache filename.
 */
package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH + ".part", and reports each
 * step as a local broadcast tagged with the request's AUDIO_CACHE_FILENAME. A CANCEL action stops
 * the download of its URI that was requested before it, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Callers and broadcast receivers must use these exact action and extra strings to match.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev573084.app761210.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ixlerel.dev573084.app761210.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.ixlerel.dev573084.app761210.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev573084.app761210.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev573084.app761210.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev573084.app761210.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev573084.app761210.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev573084.app761210.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev573084.app761210.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev573084.app761210.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev573084.app761210.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev573084.app761210.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev573084.app761210.extra.ERROR_MESSAGE";
    /**
     * At most one PROGRESS broadcast goes out per 250 ms during the copy, plus one final broadcast
     * after it.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Time of the latest cancel per URI; a download requested at or before it is cancelled. Kept
     * outside the instance, since a cancel must reach the download while it runs.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * A cancel is recorded at once, not behind the queued downloads, then queued like any
     * request so the service stops only after the last one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP extra the cancel time is now. That cancels every request of
                // the URI whose timestamp is not later.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, and a cancel intent has already done its work in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing TIMESTAMP reads as 0, so any recorded cancel for the URI (time 0 or more)
        // stops this request.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        Long cancelTime = cancelTimes.get(fromUri);
        if (cancelTime != null) {
            // A cancel from before this request applies to it; an older one is done with.
            cancelTimes.remove(fromUri);
            // Example: a request stamped 500 with a cancel at 700 is cancelled, while one stamped
            // 900 downloads. The entry is removed in both cases, so the first request of that URI
            // to reach here consumes it.
            if (cancelTime >= timestamp) {
                send(broadcast(BROADCAST_CANCELLED, intent));
                return;
            }
        }
        // DOWNLOADING goes out before the connection is opened, so it precedes any ERROR for this
        // request.
        send(broadcast(BROADCAST_DOWNLOADING, intent).putExtra(EXTRA_TO_PATH, toPath));

        // The copy goes to TO_PATH.part, so TO_PATH only appears once the download is complete.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, and ends in an ERROR
            // broadcast below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes, for example 200 or 206. Codes such as 304 or 404 give an ERROR, and
            // the finally block still disconnects.
            if (code / 100 != 2) {
                sendError(intent, getString(R.string.download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before comparing, so "AUDIO/MPEG; charset=x" matches a
                // refused "audio/mpeg" case-insensitively.
                type = type.split(";")[0].trim();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String refused : unacceptable) {
                        if (refused.equalsIgnoreCase(type)) {
                            sendError(intent, getString(R.string.download_refused_type, type));
                            return;
                        }
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and PROGRESS then carries
            // -1 as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked before each chunk of up to 8192 bytes is written, so
                    // a cancel stops the copy within one read.
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                // Both streams are closed even when read or write throws.
                out.close();
                in.close();
            }
            // A second check catches a cancel that arrived after the last read. The entry is then
            // removed and the partial file deleted.
            if (cancelled || isCancelled(fromUri, timestamp)) {
                cancelTimes.remove(fromUri);
                partial.delete();
                send(broadcast(BROADCAST_CANCELLED, intent));
                return;
            }
            // The final PROGRESS is unthrottled, so receivers see the full byte count.
            sendProgress(intent, progressBytes, totalBytes);
            File target = new File(toPath);
            // An existing target is removed first so the rename does not meet an old file.
            target.delete();
            if (!partial.renameTo(target)) {
                // A failed rename becomes an IOException with the path as its message. The catch
                // below then deletes the partial file and sends ERROR.
                throw new IOException(toPath);
            }
            Intent downloaded = broadcast(BROADCAST_DOWNLOADED, intent);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            // AUTOPLAY defaults to false when the request did not set it.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(downloaded);
        } catch (IOException e) {
            // Every IOException deletes the .part file, whether it was complete or not.
            partial.delete();
            sendError(intent, e.toString());
        } finally {
            // The connection is null when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the same comparison as onHandleIntent but leaves the entry in place for the check after
     * the loop.
     */
    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = broadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        send(intent);
    }

    /**
     * The message is either a formatted resource string or the exception's toString().
     */
    private void sendError(Intent request, String message) {
        Intent intent = broadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the broadcast with the request's URI and cache filename.
     */
    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT is added to every broadcast along with the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
