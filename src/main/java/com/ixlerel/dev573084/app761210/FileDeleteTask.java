/*
 * AsyncTask that takes file paths as its execute() arguments and deletes them on a worker thread.
 * It hands one combined true/false result to an optional listener on the UI thread.
 */
package com.ixlerel.dev573084.app761210;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the UI thread whether every one is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // Deletion counts as failed only if delete() returns false and the file still exists.
            // A path that was already missing counts as deleted, and no paths at all gives true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
