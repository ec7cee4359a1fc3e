package com.ixlerel.dev573084.app761210;

/**
 * A track's artist, album and year tags.
 */
final class TrackInfo {
    /**
     * Fields start null and are set directly by code in the package.
     */
    String artist;
    String album;
    String year;
}
