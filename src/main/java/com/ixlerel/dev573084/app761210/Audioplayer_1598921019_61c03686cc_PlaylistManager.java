/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, driven by action
 * intents, and reports each outcome as a local broadcast. onHandleIntent picks the work by action:
 * load and save go through a Playlist.PlaylistLoader, and expansion builds a new playlist from
 * four string-array resources through a Playlist.PlaylistExpander. Loaded and expanded results are
 * also handed to AudioService. The last loaded or expanded playlist is kept in a static field that
 * the expand and save actions read, so a successful load must come first. Each status change is
 * also written to shared preferences, where static helpers can read it from other components.
 */
package com.ixlerel.dev573084.app761210;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598921019_61c03686cc_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.ixlerel.dev573084.app761210.Audioplayer_1598921019_61c03686cc.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Built from getPrefix(), so these action names share one namespace with the broadcast actions
     * below.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD",
            ACTION_EXPAND = getPrefix() + "action.EXPAND",
            ACTION_SAVE = getPrefix() + "action.SAVE",
            ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The same extra keys are read from incoming intents and written into outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * The loader, the expander and the cancelled flag are volatile because the worker thread
     * writes them while onStartCommand and onDestroy, on the main thread, read or cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;

    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance between intents, and other classes in the
     * package reach it through the two accessors.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Audioplayer_1598921019_61c03686cc_PlaylistManager() {
        super("Audioplayer_1598921019_61c03686cc_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, so none of them can run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running load is marked cancelled and a
        // running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() ||  expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // still busy in onHandleIntent; the worker sees the flags at its next check.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent to super queues it for onHandleIntent, including cancel intents,
        // which arrive there with nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given, the default is one day. A value of zero or less turns the
                // staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the load at once with an ERROR_LOADING broadcast
                // that carries no filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after load returns, so a playlist that was read successfully is still
                // discarded if a cancel arrived during the load.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver can fetch the
                        // playlist with getLoadedPlaylist as soon as it is notified.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one that load left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by a previous load or expansion;
                // if there is none, the result is ERROR_EXPANDING.
                Playlist expanded = null, unexpanded = loadedPlaylist;
                String unexpandedId = null;
                if (unexpanded != null) {
                    unexpandedId = unexpanded.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Resources resources;
                // Each of the four ids must name a string-array resource; the caller must supply
                // them, since 0 is only a default.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only a non-empty filename can enable saving; a null filename passes this test,
                // and save then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null && (resources = this.getResources()) != null) {
                    // The expander gets the id and name, then the title, track type, description
                    // and version are copied across before the arrays are used to populate and
                    // build the new playlist.
                    expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = unexpanded.title;
                        expander.trackType = unexpanded.trackType;
                        expander.description = unexpanded.description;
                        expander.version = unexpanded.version;
                        expanded = expander
                                .populate(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // A cancellation during expansion wins over any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and loadedPlaylist is replaced by
                    // the expanded playlist, so a later save action writes the expanded one.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        save(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded at this moment; a null playlist or a missing
                // or empty filename ends in ERROR_SAVING.
                save(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or keeps LOADING when the loader was
     * cancelled.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so the time spent loading is not
                // counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadAge = now - loader.lastModified;
                    // A negative age means the load time is in the future, for example after the
                    // clock was changed, and it is treated as stale. Example: with maxAge
                    // 86,400,000, a lastModified 90,000,000 ms before now is stale.
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes; a stale file is
                        // never read.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field, so onDestroy finds the
     * SAVING status and does not cancel it. Success broadcasts PLAYLIST_SAVED and returns; every
     * other path falls through to ERROR_SAVING.
     */
    private void save(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted status in step; every status change in the
     * service goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread, and the stored status is current before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored enum name is
     * converted back.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * This helper and the next two read only the persisted status, so another component can query
     * progress without binding to the service; they report the last status written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True for LOADING or EXPANDING, for example to keep a new load from starting while one is
     * already running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * True for SAVING or EXPANDING, the two states in which the loaded playlist is still being
     * changed or written.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * Sets the max age to 0, which turns the staleness check off, so a load started with this
     * intent reads the file whenever it exists and loads.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598921019_61c03686cc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status so a receiver can tell which phase failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // Prefix shared by this service's actions and broadcasts.
    public static String getPrefix() { return "com.ixlerel.dev573084.app761210.Audioplayer_1598921019_61c03686cc.PlaylistManager."; }

}
