/*
 * Runs playlist load, expand and save requests as queued intents on an IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. A load reads a
 * playlist file through Playlist.PlaylistLoader and keeps it only if it is recent enough. An
 * expand builds a playlist from the shared current playlist plus four string-array resources, and
 * can save it afterwards; a save writes the current playlist. Load, expand and save each record a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * progress through the static isExpanding and isBusy checks. A cancel intent is acted on at once
 * in onStartCommand, and the worker checks the resulting flags after each long step.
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

/**
 * IntentService runs onHandleIntent for one intent at a time on a single background thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * what those two threads share.
 */
public class Audioplayer_1590684639_a7ab05ab8d_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Resource-id extras default to 0 when absent; the public extras are the ones placed on
     * outgoing broadcasts (filename, playlist id, status).
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast carries Intent.CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
     * the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Preferences file holding the last status under the STATUS key; it persists beyond this
     * service instance, so the static status checks work from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate; the broadcast helpers dereference it, so they must run only after onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // Last accessed playlist. If not accessed, null.
    private static Playlist currentPlaylist;

    // Currently processing playlist. If not accessed, null.
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Replaced on each expand request and cancelled from the main thread by onDestroy or a cancel
     * intent.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent on the main thread; load and expand read it after their long steps so
     * they report a cancelled outcome instead of a result.
     */
    private volatile boolean cancelled;

    // Current status of playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The static field is shared by all service instances; loads and expansions replace it before
     * broadcasting, expand reads it as its base, and save writes it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1590684639_a7ab05ab8d_PlaylistManager() {
        super("Audioplayer_1590684639_a7ab05ab8d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged, so a write started by savePlaylist
        // is left to finish; otherwise a loader still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only if it is running or pending; a finished one is left as
        // is.
        if (playlistExpander != null && (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed on to IntentService and queued;
        // onHandleIntent does nothing with the queued cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Load flow: status LOADING, then loadPlaylist, then a cancel check, then either a LOADED
        // broadcast or a NOT_LOADED broadcast carrying whatever status loadPlaylist left, such as
        // STALE or NOT_FOUND.
        if (ACTION_LOAD.equals(action)) {
            final Playlist loadedPlaylist;

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day (86,400,000 ms) count as stale;
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename ends the request with ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading so that a cancel arriving during the read wins over its
            // result.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                broadcastPlaylistLoaded(loadedPlaylist, filename);
            } else {
                // Built here rather than through broadcastError, so it carries the filename but
                // never a playlist id.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so later changes to the static field do not affect this
            // expansion.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
                final String basePlaylistId = basePlaylist.id;

                // The track data arrives as string array resource ids
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename: flag true with "" gives
                // false and nothing is saved; a null filename passes here and is then turned down
                // by savePlaylist with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel sent before the arrays are read stops here with CANCELLED_EXPANDING and
                // an error broadcast naming the base playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Expand array resources into a Playlist
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander takes id and name from the base playlist in its
                            // constructor and these four fields here, while populate receives the
                            // four resource arrays.
                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.trackType = basePlaylist.trackType;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.version = basePlaylist.version;
                            expandedPlaylist = playlistExpander.populate(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during populate or build takes precedence over a built playlist;
                // otherwise a null result becomes ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before any broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast playlist expansion
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Switched before sendBroadcast so a receiver calling getCurrentPlaylist
                        // sees the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the playlist
                    if (save) {
                        // Runs on the same worker thread, so its status (SAVING, then SAVED or
                        // ERROR_SAVING) replaces EXPANDED and a second broadcast follows the
                        // expansion one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else {
                // With no base playlist there is nothing to expand, so the error broadcast carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // Set here and again inside savePlaylist; a null current playlist or a null or empty
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Returns the read playlist only when the file loaded without cancel or failure and is fresh
     * enough; otherwise returns null and leaves a status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onDestroy and a cancel intent act on this load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Load
                final long before = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Determine whether to bother reading the playlist from disk
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final boolean readIt;
                    // A max age of 0 or less means the file is read whatever its age.
                    if (maxAgeMillis <= 0) {
                        readIt = true;
                    } else {
                        // Check age
                        final long age = before - playlistFile.lastModified;
                        readIt = age >= 0 && age <= maxAgeMillis;
                    }
                    if (readIt) {
                        // FRESH is set only after read returns; an IOException from read lands in
                        // the catch as ERROR_LOADING.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Only the early return after a successful save avoids the trailing ERROR_SAVING and error
     * broadcast; null playlist, null or empty filename and IOException all fall through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel intent can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, so broadcasts built afterwards report this status, then writes it
     * to preferences for the static checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, unlike apply, so a status read right afterwards
                // by another component is already stored.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
     * back with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            final String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both busy checks include EXPANDING; for saving this covers an expansion that may end by
     * saving.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service; max age 0 makes loadPlaylist read the file
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist get the playlist just
            // loaded.
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_FILENAME,
                    filename);
            intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the status first; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * @return prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

}
