package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current index, a shuffle order and the modes that decide which track
 * comes next. Built from the track string arrays, expanded by fetching remote .m3u/.pls lists, and
 * saved to and read from a JSON file in the app's files.
 */
public class Playlist {
    public enum AdvanceMode {
        AUTOMATIC, MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the next track is asked for: the listener asked, or the current track finished.
     */
    public enum NextTrigger {
        MANUAL, TRACK_FINISHED
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 10000;

    /**
     * Playlists of this process by id, the latest one built or read for each id.
     */
    private static final Map<String, WeakReference<Playlist>> REGISTRY = new HashMap<>();

    public String id;
    public String name;
    public String title;
    public String trackType;
    public String description;
    // The playlist id, which is also the asset folder of its bundled files.
    public String folder;
    public int version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public String typeName;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    // Track indexes in shuffled order; used while shuffleMode is SHUFFLE.
    private int[] order;
    /**
     * Either -1 (no current track) or a valid index into items; setCurrentIndex keeps this.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
        // Starts as the identity order, so play order is the list order until shuffle() runs.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A weak reference lets an unused playlist be garbage collected. A later playlist with the
        // same id, including one read from a file, replaces this entry.
        synchronized (REGISTRY) {
            REGISTRY.put(id, new WeakReference<>(this));
        }
    }

    /**
     * Drops the registry entries whose playlist is no longer in use.
     */
    public static void refreshRegistry() {
        synchronized (REGISTRY) {
            for (Iterator<WeakReference<Playlist>> it = REGISTRY.values().iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * @return the current track index, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. A finished track plays again under ONE_TRACK, and
     * does not lead on under AdvanceMode.MANUAL. Past the last track the list wraps under
     * ALL_TRACKS and ends otherwise.
     *
     * @return the new current track, or null when there is none (the current index stays).
     */
    public AudioItem next(NextTrigger trigger) {
        if (items.isEmpty()) {
            return null;
        }
        // With no current track, any trigger starts at the first track in play order, even under
        // MANUAL advance.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return getCurrentItem();
        }
        if (trigger == NextTrigger.TRACK_FINISHED) {
            // ONE_TRACK holds only for a finished track; a manual next still moves on.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return getCurrentItem();
            }
            if (advanceMode == AdvanceMode.MANUAL) {
                return null;
            }
        }
        // Example: five tracks in sequence with current index 4 gives position 5. Under ALL_TRACKS
        // it wraps to track 0; otherwise the result is null and the index stays 4.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return getCurrentItem();
    }

    /**
     * Moves to the track before the current one in play order; before the first it wraps under
     * ALL_TRACKS and stops otherwise.
     *
     * @return the new current track, or null when there is none (the current index stays).
     */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // With no current track, previous() picks the first track in play order, not the last.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return getCurrentItem();
    }

    private int trackAt(int position) {
        // Positions run from 0 to size()-1. order has one entry per track, so in SHUFFLE the
        // position maps to a track index through it.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private int positionOf(int index) {
        // In SHUFFLE this is a linear search, O(n) per step. In SEQUENTIAL, position and index are
        // the same.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Makes a new random play order, which starts with the current track if there is one.
     */
    public void shuffle() {
        final Random random = new Random();
        // Fisher-Yates shuffle: every ordering is equally likely. It changes only order, never
        // shuffleMode.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track to position 0, so play order starts from it and next() goes on
        // to order[1]. Example: order [3,0,2,1] with current 2 becomes [2,0,3,1].
        for (int i = 0; i < order.length && currentIndex != -1; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the shuffle order even when either playlist is in SEQUENTIAL mode.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * @return true when the other playlist has the same id (two nulls are not the same).
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true for a playlist with the same id and the same tracks in the same places.
     */
    public boolean contentEquals(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        // This is not an equals() override, so hash-based collections do not use it.
        if (!isSamePlaylist(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when one of the files is a remote .m3u or .pls list, which expansion replaces
     * by its entries.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (isRemoteList(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRemoteList(String uri) {
        // Only http and https URLs count. A local .m3u or .pls file is left as a single track.
        if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
            return false;
        }
        String path = uri.toLowerCase();
        final int query = path.indexOf('?');
        path = (query >= 0) ? path.substring(0, query) : path;
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> items = new ArrayList<>();
        // The files array alone decides the number of tracks. A missing or shorter titles,
        // descriptions or types array gives "" for that track's entry.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                    AudioItem.Type.fromName(entry(types, i))));
        }
        return items;
    }

    private static String entry(String[] array, int index) {
        return (array != null && index < array.length) ? array[index] : "";
    }

    /**
     * Builds a playlist from the track string arrays, as they are (remote lists not expanded).
     */
    public static class PlaylistBuilder {
        public String id;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String typeName;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            items.addAll(toItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId)));
            return this;
        }

        public Playlist build() {
            // The builder's list is copied, so later addTracks calls do not change a playlist
            // already built.
            final Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.typeName = typeName;
            // No track is current yet, so the shuffled order starts at a random track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads a playlist file from the app's files and reads it, or saves a playlist to one. The
     * state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        // Last modification time of the loaded file, in milliseconds.
        public long lastModified;

        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's text for read().
         *
         * @throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Starting a load replaces any earlier state, CANCELLED included.
            state = LoaderState.LOADING;
            final File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                text = readText(in);
                lastModified = file.lastModified();
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.LOADED);
        }

        private void finish(LoaderState newState) {
            // A CANCELLED state set from another thread is kept, so a late load or save result
            // does not hide the cancellation.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * @return the playlist of the loaded file.
         * @throws IOException when nothing was loaded or the text is not a playlist.
         */
        public Playlist read(Context context) throws IOException {
            if (text == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                // On success the state stays as load() left it. Reading does not change it.
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.SAVED);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("trackType", playlist.trackType);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("version", playlist.version);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("typeName", playlist.typeName);
            // The current index and the shuffle order are saved, so reading resumes the same track
            // in the same play order.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray order = new JSONArray();
            final JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.items.size(); i++) {
                final AudioItem item = playlist.items.get(i);
                // One order entry per item, so the saved order always has as many entries as
                // items.
                order.put(playlist.order[i]);
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }
            json.put("order", order);
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // The constructor registers the read playlist, replacing any registry entry with the
            // same id.
            final Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.trackType = json.optString("trackType", null);
            playlist.description = json.optString("description", null);
            playlist.folder = json.optString("folder", null);
            playlist.version = json.optInt("version");
            // The three modes are required. A missing key throws JSONException, which read() turns
            // into an IOException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            playlist.typeName = json.optString("typeName", null);
            final JSONArray order = json.getJSONArray("order");
            // Saved entries beyond the item count are ignored. Missing entries keep the identity
            // values the constructor set.
            for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            // A saved index outside the list leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track string arrays with every remote .m3u/.pls list fetched and
     * replaced by its entries; an entry whose list cannot be fetched stays as it is.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String title;
        public String trackType;
        public String description;
        public int version;

        private final String id;
        private final String name;
        private volatile State state = State.PENDING;
        private List<AudioItem> entries = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander populate(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries = toItems(files, titles, descriptions, types);
            return this;
        }

        /**
         * Fetches the remote lists on the calling thread; stops fetching once cancelled.
         */
        public Playlist build() {
            // Only PENDING moves to RUNNING, so a cancel() made before build() is kept.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            final List<AudioItem> items = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Cancellation is checked before each fetch. Entries after it stay unexpanded, and
                // a playlist is still returned.
                final List<AudioItem> listed = isRemoteList(entry.uri) && !isCancelled() ? fetchList(entry) : null;
                if (listed != null) {
                    items.addAll(listed);
                } else {
                    items.add(entry);
                }
            }
            synchronized (this) {
                // Only RUNNING becomes DONE, so a cancel() made during the fetches stays visible.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            // The modes are left at the Playlist defaults and are not shuffled.
            final Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.title = title;
            playlist.trackType = trackType;
            playlist.description = description;
            playlist.version = version;
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * @return the list's entries with the list entry's description and type, or null when the
         * list cannot be fetched.
         */
        private static List<AudioItem> fetchList(AudioItem listEntry) {
            try {
                final URL url = new URL(listEntry.uri);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                try {
                    // A non-200 answer returns null, so the caller keeps the list entry as one
                    // track.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    final String text;
                    try (InputStream in = connection.getInputStream()) {
                        text = readText(in);
                    }
                    // The format is decided by the list URL's path: .pls, or m3u otherwise.
                    final List<String[]> uriTitles = url.getPath().toLowerCase().endsWith(".pls")
                            ? parsePls(text) : parseM3u(text);
                    final List<AudioItem> items = new ArrayList<>();
                    for (String[] uriTitle : uriTitles) {
                        // A missing or empty title in the list falls back to the list entry's own
                        // title.
                        final String title = (uriTitle[1] != null && uriTitle[1].length() > 0) ? uriTitle[1] : listEntry.title;
                        items.add(new AudioItem(title, listEntry.description, new URL(url, uriTitle[0]).toString(),
                                listEntry.type));
                    }
                    return items;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * @return uri and title (from the #EXTINF line before it, or null) of each entry.
         */
        private static List<String[]> parseM3u(String text) {
            final List<String[]> entries = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // "#EXTINF:123,Artist - Song" gives "Artist - Song": everything after the
                    // first comma.
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A title applies only to the next uri line. Other '#' lines are skipped
                    // without clearing it.
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }

        /**
         * @return uri and title (TitleN, or null) of each FileN entry, in the order of N.
         */
        private static List<String[]> parsePls(String text) {
            final Map<Integer, String[]> byNumber = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are trimmed and lowercased, so "File1" and "FILE1" are the same entry. A
                // repeated key keeps the last value.
                final String key = line.substring(0, equals).trim().toLowerCase();
                final String value = line.substring(equals + 1).trim();
                final boolean isFile = key.startsWith("file");
                if (!isFile && !key.startsWith("title")) {
                    continue;
                }
                try {
                    // "file12" gives 12. The prefix is 4 characters for "file" and 5 for "title".
                    final int number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    if (!byNumber.containsKey(number)) {
                        byNumber.put(number, new String[2]);
                    }
                    byNumber.get(number)[isFile ? 0 : 1] = value;
                } catch (NumberFormatException e) {
                    // Not a numbered entry, such as NumberOfEntries.
                }
            }
            // The TreeMap orders entries numerically, so File10 comes after File2 whatever their
            // order in the text.
            final List<String[]> entries = new ArrayList<>();
            for (String[] entry : byNumber.values()) {
                // A TitleN with no matching FileN is dropped.
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }

    private static String readText(InputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        // Reads to the end of the stream. Bytes that are not valid UTF-8 become replacement
        // characters.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        final char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
