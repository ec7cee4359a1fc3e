package com.ixlerel.dev573084.app761210;

/**
 * Receives a track's tags, or null when it has none.
 */
interface TrackInfoCallback {
    /**
     * A callback must handle null before reading any fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
