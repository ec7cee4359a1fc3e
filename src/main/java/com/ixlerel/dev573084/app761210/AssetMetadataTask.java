package com.ixlerel.dev573084.app761210;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file through its asset file descriptor, which it closes.
 * Gives the same result as TrackMetadataTask.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(TaskListener<LoadResult> listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // A source that cannot be set gives an empty result, with the retriever released.
            TrackMetadataTask.release(retriever);
            return LoadResult.empty();
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackMetadataTask.readTags(retriever);
    }
}
