package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev573084.app761210.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the entry KEY is
 * flagged and set DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or else in the one
 * read from that file (a new one when there is none), and the file is written. SAVED hands back
 * KEY, PATH and the autoplay extras; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev573084.app761210.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev573084.app761210.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev573084.app761210.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev573084.app761210.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev573084.app761210.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Becomes SAVED only after the file is written; any failure before that leaves ERROR.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            // A registered map is changed in place, so its listener hears of the change and a
            // later save of that map keeps it.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A map read here is not registered, so the change lives only in the file.
                    // Other read errors go to the catch and nothing is written.
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A fresh map has no eviction callback.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
                }
            }
            // Flag before state, so a listener told of DOWNLOADED already sees the flag set; a
            // registered map's listener may hear twice.
            cache.setFlag(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            cache.write(this, filename);
            result.setAction(BROADCAST_SAVED);
            result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Passed on only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException | IllegalArgumentException e) {
            // The file could not be read or written; the result stays ERROR.
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry KEY.
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
