package com.ixlerel.dev573084.app761210;

import android.content.Context;

import com.ixlerel.dev573084.app761210.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URI, at most maxSize of them: adding one more evicts the least recently
 * used entry and deletes its file. Every method is synchronized, since the cache services and the
 * activity's sync task reach it from their own threads.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted entry whose file was on disk, and whether that file could be deleted.
     */
    public interface EvictionCallback {
        /**
         * Called on the thread that added the entry, while the map's lock is held.
         */
        void onEvicted(String key, String path, boolean success);
    }

    /**
     * Sentinel for "no map"; never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";

    public CacheManager.StatusListener listener;
    public EvictionCallback evictionCallback;
    private final int maxSize;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, EvictionCallback evictionCallback) {
        this.maxSize = maxSize;
        this.evictionCallback = evictionCallback;
    }

    /**
     * The audio_cache folder in the app's cache directory.
     */
    public String getDirectory() {
        // Needs ConnectivityChecker.appContext to be set first.
        return new File(ConnectivityChecker.appContext.getCacheDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an entry flagged as having its file; the file itself is not looked at.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    /**
     * The entry itself, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The path of the key's file in the cache directory, whether or not it is there yet.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets the name its entry would have, without creating the entry.
        String fileName = item != null ? item.fileName : generateFileName(key);
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * FileDownloader writes into TO_PATH + ".part" until the download is complete.
     */
    public synchronized String generatePartialPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized String getPartialPath(String key) {
        // Unlike generatePartialPath, returns what setPartialPath stored.
        return getItem(key).partialPath;
    }

    public synchronized void setPartialPath(String key, String path) {
        obtain(key).partialPath = path;
    }

    /**
     * Creates the entry when needed; the listener hears of the state only when it changes.
     */
    public synchronized void setState(String key, CacheState state) {
        // Creating the entry can evict another one.
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * A changed flag is reported to the listener with the entry's current state.
     */
    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item.available != flag) {
            item.available = flag;
            if (listener != null) {
                listener.onStatusChanged(key, item.state);
            }
        }
    }

    public synchronized void setTotalBytes(String key, int totalBytes) {
        obtain(key).totalBytes = totalBytes;
    }

    public synchronized void updateProgress(String key, int bytes, CacheState state) {
        // Set before the state, so a listener told of the change reads the new count.
        obtain(key).bytes = bytes;
        setState(key, state);
    }

    /**
     * Copies every entry of other into this map, replacing entries with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Takes this map's lock, then other's. Entries are copied least recently used first, so
        // they keep their order as the newest entries here; when the total passes maxSize the
        // least recently used ones are evicted.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = obtain(entry.getKey());
                item.fileName = from.fileName;
                item.partialPath = from.partialPath;
                item.state = from.state;
                item.available = from.available;
                item.totalBytes = from.totalBytes;
                item.bytes = from.bytes;
            }
        }
    }

    /**
     * Writes the entries, least recently used first, to a file in the app's files directory.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file. Layout: entry count, then per entry the key,
        // file name, partial path and state name as modified UTF-8, the flag, total bytes and
        // bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF fails with an IOException for a string over 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.partialPath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeInt(item.totalBytes);
                out.writeInt(item.bytes);
            }
        } finally {
            // Closing flushes the buffer, so a late write error surfaces here.
            out.close();
        }
    }

    /**
     * Reads a map written by write; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // Uses the default size, not the writer's: with a default of 3 and 5 entries in the file,
        // the first 2 read are evicted and their files deleted, with no callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A negative count reads nothing; a truncated file throws EOFException and an unknown
            // state name IllegalArgumentException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Fields must be read in the order write wrote them.
                CacheItem item = map.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.partialPath = in.readUTF();
                item.state = CacheState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.totalBytes = in.readInt();
                item.bytes = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * The key's entry, created when missing; an entry over maxSize evicts the least recently
     * used one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = generateFileName(key);
            items.put(key, item);
            // Example: with maxSize 2 holding A and B, adding C evicts A; the new entry itself is
            // evicted only when maxSize is 0.
            if (items.size() > maxSize) {
                evictEldest();
            }
        }
        return item;
    }

    private void evictEldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The map is not empty here, since obtain has just added an entry.
        Map.Entry<String, CacheItem> eldest = iterator.next();
        iterator.remove();
        File file = new File(getDirectory(), eldest.getValue().fileName);
        // Only the finished file is deleted, and the callback only hears of files that existed.
        if (file.exists()) {
            boolean success = file.delete();
            if (evictionCallback != null) {
                evictionCallback.onEvicted(eldest.getKey(), file.getPath(), success);
            }
        }
    }

    /**
     * The hash of the key, then the last path segment of the URI with unsafe characters replaced,
     * so the file keeps its extension.
     */
    private static String generateFileName(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }
}
