package com.ixlerel.dev573084.app761210;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page 7.html of a live stream's server (the host and port of the stream
 * URL). The page body is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title. A page that cannot be
 * read or is not in that format gives LoadResult.empty().
 */
final class PlaybackListeners extends TrackInfoTask<String> {
    private static final String STATS_PAGE = "/7.html";
    // Stream servers send the statistics page, rather than the stream, only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0";

    PlaybackListeners(TaskListener<LoadResult> listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but replaces its path and query with the
            // stats page. A URL without a port gives -1, which makes the stats URL use the
            // protocol's default port.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), STATS_PAGE);
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;

            // Lines are joined with no separator. Once cancelled, reading stops and only the text
            // read so far is parsed.
            while (!isCancelled() && (line = reader.readLine()) != null) {
                page.append(line);
            }

            reader.close();
            return parse(page.toString());
        } catch (IOException e) {
            // A malformed stream URL is also an IOException and ends here with empty().
            return LoadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static LoadResult parse(String page) {
        // The song title is last and may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // The limit of 7 keeps later commas in the title, so "12,1,40,100,9,128,A, B" gives the
        // title "A, B". The title is not trimmed, so a space after the sixth comma stays in it.
        // Fewer than seven fields means the page is not in the expected format.
        if (values.length < 7) {
            return LoadResult.empty();
        }

        try {
            LoadResult result = new LoadResult(values[6]);
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return LoadResult.empty();
        }
    }
}
