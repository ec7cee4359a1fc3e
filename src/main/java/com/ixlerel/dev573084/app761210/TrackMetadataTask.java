package com.ixlerel.dev573084.app761210;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the audio file at a URI (a remote or local file). The result's song title is
 * the title tag; a file without one, or that cannot be read, gives LoadResult.empty().
 */
final class TrackMetadataTask extends TrackInfoTask<String> {

    TrackMetadataTask(TaskListener<LoadResult> listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The header-map overload accepts http URIs as well as local paths. No extra headers
            // are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return LoadResult.empty();
        }

        return readTags(retriever);
    }

    /**
     * Reads the title tag from a retriever whose data source is set, then releases it.
     */
    static LoadResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // The retriever is released before the result is built, so callers must not use it
        // afterwards.
        release(retriever);
        return (title != null) ? new LoadResult(title) : LoadResult.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failing release is only logged and never reaches the task's result.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
