package com.ixlerel.dev573084.app761210;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays a playlist with a MediaPlayer: bundled files from the
 * playlist's asset folder, remote files and live streams by URL. Every change is reported with
 * local broadcasts, and a finished track moves on by the playlist's advance, shuffle and repeat
 * modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ixlerel.dev573084.app761210.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev573084.app761210.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev573084.app761210.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev573084.app761210.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixlerel.dev573084.app761210.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev573084.app761210.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev573084.app761210.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev573084.app761210.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev573084.app761210.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ixlerel.dev573084.app761210.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev573084.app761210.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev573084.app761210.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev573084.app761210.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev573084.app761210.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev573084.app761210.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev573084.app761210.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev573084.app761210.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev573084.app761210.broadcast.ERROR";

    /**
     * The running service, or null; the playlist managers reach its playlist copy through the
     * static onPlaylistLoaded/onPlaylistExpanded.
     */
    private static AudioService runningService;

    /**
     * Errors since a caller last set it back to 0; each failed source adds one.
     */
    public int errorCount;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Guards the MediaPlayer calls that need a prepared player.
     */
    private boolean prepared;
    /**
     * Applies to one track: onCompletion clears it.
     */
    private boolean stopAfterCurrent;
    /**
     * Kept from the last start intent that carried it and sent with every state broadcast.
     */
    private int playerType;

    /**
     * A play request that came before the service had the playlist: the track index and the
     * playlist id, kept until the playlist manager reports that playlist loaded. -1 when none.
     */
    private int pendingPlayIndex = -1;
    private String pendingPlaylistId;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // With several instances, the last created wins.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // A start without the extra keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            if (playlist == null) {
                // Without a playlist the request waits for the one the load intent brings back.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                if (loadIntent != null) {
                    // -1 becomes 0. A second play before the load completes replaces the waiting
                    // request.
                    pendingPlayIndex = Math.max(index, 0);
                    pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent is cancelled, the request is dropped.
                        pendingPlayIndex = -1;
                    }
                }
            } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                // Play on the paused track resumes it where it was.
                player.start();
                setState(State.Playing);
            } else {
                // An index of -1 (nothing selected) plays the first track.
                playAt(index == -1 ? 0 : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing is ignored while Preparing or Stopped.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() moves the current index; null means there is nothing to move to.
            if (playlist != null && playlist.previous() != null) {
                playAt(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.NextTrigger.MANUAL) != null) {
                playAt(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Makes the item at index current and starts preparing it; onPrepared starts playback. A
     * source that cannot be set ends in an ERROR broadcast.
     */
    private void playAt(int index) {
        // An invalid index does nothing; the current track keeps playing.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        // Only one player exists at a time; releasing ends the old one's callbacks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Sent before the source is set, so listeners hear of the new track even when it then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". openFd throws
                // IOException for a compressed asset, which ends as an error.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can be closed once
                // setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            onPlayError();
            return;
        }

        // Preparing is set before prepareAsync, whose callback sets Playing.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so getDuration works once Playing is broadcast.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Unless a stop was asked for after this track, the playlist's advance, shuffle and repeat
     * modes pick the track that follows; with none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // stopAfterCurrent is tested first so next() is not called and the current index stays
        // put.
        if (!stopAfterCurrent && playlist != null && playlist.next(Playlist.NextTrigger.TRACK_FINISHED) != null) {
            playAt(playlist.getCurrentIndex());
        } else {
            stopAfterCurrent = false;
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlayError();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * Counts the error and stops, then sends the message; the order keeps the Stopped broadcast
     * from clearing the message on screen.
     */
    private void onPlayError() {
        errorCount++;
        stopPlayback();
        // playAt sets currentItem before any source is tried, so it is not null here. An empty
        // title shows the uri.
        String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name)));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            // Mirrored into the playlist so holders of that copy see the player state.
            playlist.playerState = newState;
        }

        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filter to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        updateRunningService(loaded, true);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        updateRunningService(expanded, false);
    }

    /**
     * The managers call from their worker thread, so the change is made on the main thread. A
     * running service with the same playlist takes the new copy, with the playing item made
     * current in it; a waiting play request starts once its playlist is loaded.
     */
    private static void updateRunningService(final Playlist newPlaylist, final boolean loaded) {
        if (newPlaylist == null) {
            return;
        }

        // Main thread, where onStartCommand and the player callbacks also run, so the fields are
        // not changed concurrently.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs; the service may have been destroyed since the post.
                AudioService service = runningService;

                if (service == null) {
                    return;
                }

                if (service.playlist == null) {
                    // Only a loaded (not expanded) playlist whose id equals the waiting one starts
                    // it; a null id never matches.
                    if (loaded && service.pendingPlayIndex != -1 && newPlaylist.id != null
                            && newPlaylist.id.equals(service.pendingPlaylistId)) {
                        service.playlist = newPlaylist;
                        // An invalid pending index plays nothing, yet the request is still
                        // cleared.
                        service.playAt(service.pendingPlayIndex);
                        service.pendingPlayIndex = -1;
                    }
                } else if (newPlaylist.isSamePlaylist(service.playlist)) {
                    AudioItem current = service.currentItem;

                    if (current != null) {
                        // First by uri, title and type, then by uri alone, so a track whose title
                        // changed stays current.
                        int index = newPlaylist.indexOfItem(current);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }

                        // Not found: the new copy keeps its own current index.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    // setState writes only to the playlist held, so the state is carried over by
                    // hand.
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the current item comes over the network (a remote file or a live stream).
     */
    public boolean isStreaming() {
        // Only http and https uris count.
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Reports the requested position, not where the player lands.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The current item's title, or "" when there is none.
     */
    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored with no playlist; the getters then report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
