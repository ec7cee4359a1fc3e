package com.ixlerel.dev573084.app761210;

/**
 * Receives what a background task reports, on the main thread.
 */
interface TaskListener<T> {
    void onComplete(T result);

    /**
     * Progress uses the same type as the result.
     */
    void onProgress(T progress);
}
