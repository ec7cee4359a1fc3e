package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files and broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev573084.app761210.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev573084.app761210.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, so it shows a notification on AudioCacheService's channel
     * while it writes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Posts on channel id "audio_cache", which has to exist before this runs where
        // notification channels apply.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR unless the write completes.
        String action = BROADCAST_ERROR;
        // Null when nothing is registered under that name.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                // write holds the map's lock, so other threads' changes wait and the file holds
                // one consistent state.
                cache.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Removes the notification after the result is sent; every request reuses the one
        // notification id.
        stopForeground(true);
    }
}
