package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers the map under that name through
 * AudioCacheService.registerCache and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * MERGE_AND_DELETE flag of the request is echoed in the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev573084.app761210.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev573084.app761210.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev573084.app761210.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The map is registered only after a full read, so a failed read leaves any map
            // already registered under that name in place.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable or truncated file, or a state name this app does not know.
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of the intent
        // has to be in the filter to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
