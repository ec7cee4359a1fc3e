package com.ixlerel.dev573084.app761210;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its listener; a cancelled
 * task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, LoadResult, LoadResult> {
    private final TaskListener<LoadResult> listener;

    TrackInfoTask(TaskListener<LoadResult> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // AsyncTask skips onPostExecute for a cancelled task, so the listener hears nothing then.
        listener.onComplete(result);
    }
}
