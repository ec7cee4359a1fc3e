/*
 * Runs the audio cache as an Android service. It keeps one current AudioCacheMap under
 * currentFilename and starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. It learns their results through local broadcast receivers registered
 * in onCreate. Downloads leave through enqueueDownload and are recorded in pendingUrls and counted
 * in activeDownloads, so the foreground notification stays up until the last tracked one finishes,
 * fails or is cancelled; the cache is then saved if its status changed since the last save. Maps
 * are shared through the static cacheMaps registry, which startSaver and switchCache fill and from
 * which loaded maps are taken, and status changes and outcomes are rebroadcast locally under
 * AudioCache.broadcast actions.
 */
package com.ixlerel.dev573084.app761210;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev573084.app761210.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by handing each cache query or update to the current map, answering with
 * an empty string, empty item or false when there is none.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Count of downloads holding the foreground notification; raised in
     * showForegroundNotification and when a download that began elsewhere starts, lowered on each
     * finished, cancelled or failed tracked download, and clamped at zero before stopForeground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Filename whose save is in flight, or "" when none; startSaver drops a second save of the
     * same name and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name under which the current map is registered and saved; "" means the map is not tied to a
     * file yet, which changes how setCurrentFile switches.
     */
    private String currentFilename = "";
    /**
     * File to load once the running save ends; the saver receiver loads it on any outcome, and
     * loadFile clears it when it starts that same load.
     */
    private String pendingLoadFilename = "";
    /**
     * Filename whose load is in flight, or "" when none; used like savingFilename to drop
     * duplicate loads and to match loader results.
     */
    private String loadingFilename;

    /**
     * Keys of downloads this service started or saw begin; created on first use and set back to
     * null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Wall-clock times of the last status change and the last confirmed save; the cache counts as
     * changed while the first is later than the second.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Registry from cache filename to map, shared by every instance and by static callers through
     * getCache; created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Relays the result of a map evicting a file: success is rebroadcast as DELETED, failure as an
     * ERROR whose message names the path.
     */
    private AudioCacheMap.EvictionCallback deleteCallback = new AudioCacheMap.EvictionCallback() {
        @Override
        public void onEvicted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteCallback because field initializers run in text order; placed earlier,
     * it would receive a null callback.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);

    /**
     * Optional extra listener, told of each status change after the local broadcast has gone out.
     */
    private CacheManager.StatusListener listener;
    /**
     * Attached to whichever map is current; each call marks the cache as changed for hasChanged
     * and rebroadcasts the new state with the file key.
     */
    private CacheManager.StatusListener cacheListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev573084.app761210.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }

    };

    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultMaxSize() {
        return 1024;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because every receiver registration and broadcast below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here so that enqueueDownload can later ask ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this low-importance channel has no
        // lights, vibration, badge or lock-screen display, and carries the download notification
        // whose builder uses the audio_cache id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a fresh one, so the
        // listener below is attached to a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);
        }
        // Without this listener, status changes would neither update lastChangeTime nor be
        // rebroadcast.
        cache.listener = cacheListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so no receiver is registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared so that no stale name blocks the first save in startSaver.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared so that no stale name blocks the first load in loadFile.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; each handled branch reads its own extras and hands off
        // to the matching method.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file; if both are empty, the
            // null or empty name reaches startSaver, which then does nothing.
            String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadFile ignores a null or empty name.
            String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.DOWNLOAD")) {
            // The autoplay extras are passed on to the downloader and come back in its DOWNLOADED
            // broadcast.
            String fromUri = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev573084.app761210.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // unless start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Raises the download count before going foreground; the same notification id is later updated
     * with progress and removed by stopForeground(true) once the count returns to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename only when a status change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under filename before starting the saver, so the map can be found through
     * getCache under that name. A save of a name already in flight is dropped, and a null or empty
     * name or a null map does nothing.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Started as a foreground service; the outcome arrives in
                    // AudioCacheSaverReceiver, which clears savingFilename again.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that load is already running; the outcome comes
     * back in AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A load started here satisfies any load that was waiting on a save of the same
                // file.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Adds, replaces or, with a null map, removes the registry entry for filename; a null or empty
     * filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                if (cacheMaps.containsKey(filename)) {
                    cache = cacheMaps.get(filename);
                }
            }
        }
        return cache;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current one. It skips the
     * request when that file is the current one or markNotFound earlier recorded it as missing.
     * The merge itself happens in AudioCacheLoaderReceiver.
     */
    public final void mergeFromFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Key matches the one markNotFound writes: "notfound_" followed by the
                    // filename.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev573084.app761210.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map registered under filename current. With none registered, a new empty map is
     * registered and a load is started to fill it; otherwise the registered map takes over both
     * callbacks and, when merge is set, absorbs the entries of the map it replaces.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultMaxSize(), deleteCallback);
            cache.listener = cacheListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            map.evictionCallback = deleteCallback;
            map.listener = cacheListener;
            if (merge) {
                // Merging a map into itself is skipped.
                if (cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        // Set on both paths, so a later LOADED for this name passes the currentFilename check in
        // the loader receiver.
        currentFilename = filename;
    }

    /**
     * Switching from one named file to another first registers and saves the current map under its
     * old name, then switches without merging. When the current map has no name yet, its entries
     * are merged into the target map if one is registered. Example: currentFilename is "" after a
     * download and "a" is registered; setCurrentFile("a") puts the downloaded entry into a's map.
     * Asking for the current name does nothing.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached with a null map, or after the save of the old file was started.
            switchCache(filename, false);
        }
    }

    /**
     * Example: a change at 2000 ms and a save at 1500 ms give true; a SAVED result at 2500 ms
     * makes it false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void trackDownload(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        // The set keeps one copy of each key, so tracking a key twice is harmless.
        pendingUrls.add(key);
    }

    final boolean isPendingDownload(String key) {
        // A null key or a null pending set gives false.
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so values set on it carry over between notifications; enqueueDownload
     * resets the content text each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists,
     * or when a download was started. It returns false with no map, a null or empty URI, or no
     * connectivity. overwrite only skips the already-cached check.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // already in queue
            return true;
        }

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        // The map may still list an entry whose file is gone; in that case the
                        // download goes ahead.
                        if (new File(path).exists()) {
                            cache.setState(fromUri, CacheState.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            return true;
                        }
                    }
                }

                if (ConnectivityChecker.isAvailable()) {
                    // QUEUED lets cancelDownload reach this download before the downloader reports
                    // DOWNLOADING.
                    cache.setState(fromUri, CacheState.QUEUED);

                    // Makes sure the target directory exists before the downloader writes into it.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The partial path is recorded in the map, while the downloader receives the
                    // final path as TO_PATH.
                    String partialPath = cache.generatePartialPath(fromUri);
                    cache.setPartialPath(fromUri, partialPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file, so the receiver can tell whether
                    // the result belongs to this map or must go to AudioCacheUpdater.
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent OVERWRITE false; the overwrite argument only
                    // affects the cached check above.
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixlerel.dev573084.app761210.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // Clears the content text that an earlier download's progress left on the
                    // shared builder.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count is raised here and the key is tracked below, so the DOWNLOADING
                    // broadcast for this key finds it pending and does not count it again.
                    showForegroundNotification(notification);
                    startService(intent);
                    trackDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL request to the downloader only for QUEUED or DOWNLOADING entries; the state
     * changes when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheState state = cache.getState(fromUri);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.ixlerel.dev573084.app761210.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is cached in the current map, even if the path is empty or the
     * later delete fails; it returns false with no map, an empty key or an uncached key. An
     * existing file is deleted by FileDeleteTask and the entry is reset only on success. A file
     * that is already gone resets the entry at once, with no DELETED broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    // Clears the flag and sets READY before telling listeners
                                    // about the deletion.
                                    if (success) {
                                        cache.setFlag(fromUri, false);
                                        cache.setState(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setFlag(fromUri, false);
                            cache.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty string when there is no map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The path of a file name in the cache directory.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Ignored when there is no map, like the other setters here.
     */
    public final void setTotalBytes(String key, int totalBytes) {
        if (cache != null) {
            cache.setTotalBytes(key, totalBytes);
        }
    }

    public final void setState(String key, CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void updateProgress(String key, int bytes, CacheState state) {
        if (cache != null) {
            cache.updateProgress(key, bytes, state);
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        }
        return "";
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance does not receive
        // the saver's result for that save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save under currentFilename if anything changed since the previous save.
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its callbacks are
        // cut to stop it calling into a destroyed service.
        if (cache != null) {
            cache.listener = null;
            cache.evictionCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.  If you have
     * set {@link ApplicationInfo#FLAG_STOP_ON_TASK_REMOVAL ApplicationInfo.FLAG_STOP_ON_TASK_REMOVAL} then you will
     * not receive this callback; instead, the service will simply be stopped.
     *
     * @param rootIntent The original root Intent that was used to launch
     *                   the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * This is called when a client comes into contact with this
     * service through {@link Context#bindService Context.bindService()}.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts; an event is applied to the current map when its
     * AUDIO_CACHE_FILENAME is the current file or the key is already tracked there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Receive the intent broadcasted from FileDownloader
         *
         * @param context Context of the receiver
         * @param intent  Intent from FileDownloader
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME");
            // Compares the file the download was tagged with at enqueue time against the current
            // file; a switch since then makes this false.
            boolean currentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isTracked(key)) {
                        String path = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH");
                        cache.setState(key, CacheState.DOWNLOADING);
                        // Downloads that began elsewhere are tracked and counted too, so their
                        // completion lowers activeDownloads by what they raised.
                        if (!isPendingDownload(key)) {
                            activeDownloads++;
                        }
                        trackDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isTracked(key)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH");

                        // The flag and the DOWNLOADED state record the finished file in the
                        // current map.
                        cache.setFlag(key, true);
                        cache.setState(key, CacheState.DOWNLOADED);

                        // The autoplay PendingIntent was carried through the downloader from
                        // enqueueDownload; a cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the key leaves pendingUrls, since isPendingDownload would
                        // be false afterwards.
                        boolean trackedDownload = false;
                        if (currentCache || isPendingDownload(key)) {
                            trackedDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads raised the count to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays; the second lowers it to 0,
                        // saves if changed and removes the notification.
                        if (trackedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another file is forwarded whether or not the current
                    // map also tracked its key.
                    if (!currentCache) {

                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH");
                        // Forwarding needs all three values; without them the result for the other
                        // file goes nowhere.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {

                            Intent serviceIntent = new Intent("com.ixlerel.dev573084.app761210.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every downloader extra, then sets the file, key and path
                                // under the AUDIO_CACHE_FILENAME, KEY and PATH names.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.ixlerel.dev573084.app761210.extra.KEY", key);
                            serviceIntent.putExtra("com.ixlerel.dev573084.app761210.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }


                }
            }
            // Updates the foreground notification only; the map and pendingUrls are left as they
            // are.
            if ("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev573084.app761210.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev573084.app761210.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH");
                        // Shows only the last path segment, splitting on '/' or else on '\\'.
                        // Example: "/data/cache/a.mp3" gives "a.mp3"; a path with neither
                        // separator is shown whole.
                        String filename = "";
                        if (filePath != null) {
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filePath.substring(pos + 1);
                            } else {
                                filename = filePath;
                            }
                        }
                        // setProgress takes ints, so both byte counts are cast; false gives a
                        // determinate bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int)progressBytes, false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Same bookkeeping as DOWNLOADED, without the broadcast or autoplay: the state becomes
            // CANCELLED, the key leaves pendingUrls and the count is lowered.
            if ("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isTracked(key)) {
                        cache.setState(key, CacheState.CANCELLED);
                        boolean trackedDownload = false;
                        if (currentCache || isPendingDownload(key)) {
                            trackedDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (trackedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks ERROR and rebroadcasts it, then does the same count bookkeeping as the other
            // outcomes.
            if ("com.ixlerel.dev573084.app761210.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.isTracked(key)) {
                        cache.setState(key, CacheState.ERROR);
                        String message = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.ERROR_MESSAGE");
                        // A downloader message travels in the FILE extra; without one,
                        // broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev573084.app761210.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean trackedDownload = false;
                        if (currentCache || isPendingDownload(key)) {
                            trackedDownload = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (trackedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebroadcasts a finished download with its source URI and final path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of downloading when the file is already present.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletions made by deleteCache and for files evicted by the map.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without detail; FILE is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev573084.app761210.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev573084.app761210.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Acts only on results for savingFilename. Each outcome clears savingFilename and starts any
     * load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Recording the save time makes hasChanged false until the next status
                        // change.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
            // A cancelled or failed save leaves lastSaveTime alone, so the cache still counts as
            // changed.
            if ("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
            if ("com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            loadFile(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, the loaded file's map absorbs the
     * current map and then stands in for it. Otherwise the loaded map is adopted only if its file
     * is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The map registered under filename holds the other file's
                                // entries.
                                AudioCacheMap map = getCache(filename);
                                if (map != null) {
                                    map.evictionCallback = deleteCallback;
                                    map.listener = cacheListener;
                                    if (map != cache) {
                                        if (cache != null) {
                                            // The current entries are merged into the loaded map,
                                            // which then replaces the current map and is
                                            // registered under the current filename.
                                            map.mergeFrom(cache);
                                        }
                                    }
                                    cache = map;
                                    registerCache(currentFilename, cache);

                                    // the merged file is no longer needed
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new DeleteCompleteListener(AudioCacheService.this, path));

                                        task.execute(path);
                                    }
                                    // Recorded so that mergeFromFile skips this file from now on,
                                    // whether or not the deletion succeeds.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Dropping the registry entry leaves the merged map
                                            // reachable only under the current filename.
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Marks the cache as changed, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a load that
                        // finishes after a switch is ignored and loadingFilename is left
                        // untouched.
                        if (filename.equals(currentFilename)) {
                            // switchCache with merge adopts the loaded map and folds in entries
                            // that arrived in the interim map.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so it is not requested again; for a plain
                // load, an error is reported only for the running load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Writes the notfound_ flag that mergeFromFile reads; apply() saves it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Completes downloads forwarded to AudioCacheUpdater. SAVED sends the autoplay intent and
     * always rebroadcasts DOWNLOADED, lowering the count only for keys still pending here.
     * CANCELLED and ERROR only do the count bookkeeping for pending keys, without broadcasting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: with one pending download, the count drops from 1 to 0, the
                        // cache is saved if changed and the notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            }  else if ("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }  else if ("com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }
}
