package com.ixlerel.dev573084.app761210;

/**
 * Holds the listener of an audio info load.
 */
final class AudioLoader {

    /**
     * One listener takes both a load's result and messages with a numeric code.
     */
    interface AudioLoadListener {
        void onResult(LoadResult result);

        void onMessage(String message, int code);
    }
}
