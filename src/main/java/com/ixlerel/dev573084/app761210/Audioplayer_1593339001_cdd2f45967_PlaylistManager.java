/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * resulting playlist in a static field that other code reads and replaces, and reports each
 * outcome as a local broadcast. Each step records its PlaylistStatus both in a field and in
 * private shared preferences, so the static queries can check progress without holding the
 * service. A load reads a file through a PlaylistLoader and rejects it when it is older than the
 * allowed age. An expand builds a new playlist from four string-array resources through a
 * PlaylistExpander and can save it afterwards, while a save writes the shared playlist. A cancel
 * request is acted on as soon as it arrives, flagging the running loader or expander so the worker
 * reports the cancellation when its step returns.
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

public class Audioplayer_1593339001_cdd2f45967_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this also names the preferences file that holds the status,
     * so readStatus and storeStatus must derive the same name from it.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev573084.app761210.Audioplayer_1593339001_cdd2f45967.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev573084.app761210.Audioplayer_1593339001_cdd2f45967.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Set in onCreate, before any intent is handled; broadcasts reach only receivers registered
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
     * every path sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; each load and each save replaces loader, and each expand replaces
     * expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; the worker checks it after a load and before building an expanded
     * playlist.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with setPlaylist and
     * getPlaylist callers; a successful load or expand replaces it and a save reads it.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1593339001_cdd2f45967_PlaylistManager() {
        // The name labels the worker thread on which IntentService runs onHandleIntent.
        super("Audioplayer_1593339001_cdd2f45967_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown a load that is still running is flagged cancelled, but not while the status
        // is SAVING, so a save in progress is left to finish; a running or pending expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one after another on its worker thread, so a cancel
        // must act here on the main thread to reach the step currently running; the intent is
        // still passed on to the queue, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The load counts as cancelled if the service flag was set, or if the loader
                    // or an expander left from an earlier expand is marked cancelled; that case
                    // goes out as CANCELLED_LOADING through the error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes the shared one before the broadcast is
                                // sent, so a receiver that calls getPlaylist sees it.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist without cancellation leaves the reason in status,
                            // for example NOT_FOUND, STALE or ERROR_LOADING, and that reason is
                            // sent along with the filename.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }  else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current shared playlist; when none is set it fails
                // with ERROR_EXPANDING and no filename or id.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Each of these four extras must name a string-array resource; an absent extra
                    // yields 0, which is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when it is requested and the filename is not empty; a
                    // missing filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before populate runs so that a
                            // cancel from the main thread can reach it; title, track type,
                            // description and version are copied from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] filePaths = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeIdentifiers = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.title = playlist.title;
                                currentExpander.trackType = playlist.trackType;
                                currentExpander.description = playlist.description;
                                currentExpander.version = playlist.version;
                                expandedPlaylist = currentExpander.populate(filePaths, titles, descriptions, trackTypeIdentifiers).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled midway is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the shared playlist is replaced and
                            // listeners are notified, and the optional save runs last, moving the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result, including the case where getResources returned null,
                            // is reported as ERROR_EXPANDING with the source playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if none is shared,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader held in the loader field, where a cancel or
     * onDestroy can reach it. Success sets SAVED and sends the saved broadcast; a missing
     * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The status is set again here because the expand path calls this method directly, without
        // going through the SAVE branch.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist, or null with status set to the reason; a load that was cancelled
     * without failing returns null and leaves the status unchanged for the caller to resolve. The
     * loader is kept in the field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not from the end of the read.
                final long checkTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillis = checkTimeMilliSecs - loader.lastModified;
                    // A max age of 0 or less skips the check, as createLoadIntent requests;
                    // otherwise a modification time in the future or older than the limit means
                    // STALE. Example: with the one-day default of 86,400,000 ms and a file
                    // modified 25 hours earlier, the age is 90,000,000 ms, so the file is not
                    // read.
                    if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell NOT_FOUND apart from
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Persisting each change lets the static queries see the status without a service instance;
     * commit writes before it returns, and this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise the stored string is a name written by
     * storeStatus, which valueOf maps back to its constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These queries read the persisted status, so they reflect the last step recorded by the
     * service, not whether a request is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns the staleness check off so the file
     * is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593339001_cdd2f45967_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always sent, so callers set the status first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
