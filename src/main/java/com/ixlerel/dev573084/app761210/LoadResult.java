package com.ixlerel.dev573084.app761210;

/**
 * Track info found by a TrackInfoTask: a stream server's statistics and the song title. The
 * shared empty() instance stands for "nothing found".
 */
final class LoadResult {
    /**
     * The one shared instance behind empty(). Its public fields can be changed, so setting one
     * changes every empty() result.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
