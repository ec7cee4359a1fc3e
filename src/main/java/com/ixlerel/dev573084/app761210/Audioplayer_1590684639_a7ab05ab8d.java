/*
 * An activity that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with a second bound AudioCacheService tracking downloaded copies. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager service to load a
 * saved file, and the manager's answer arrives later as a local broadcast. onStart binds both
 * services and registers receivers that copy playback state into the seek bar, title, time texts
 * and buttons; onStop undoes all of it. Row context menus set ringtones, share, show track info
 * dialogs and manage cached downloads, while shuffle and repeat modes persist in shared
 * preferences.
 */
package com.ixlerel.dev573084.app761210;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1590684639_a7ab05ab8d extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnCreateItemContextMenuListener {
    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND alike, so a playlist saved
     * after expanding is the one found by the next load.
     */
    private static final String DATAFILE = "Audioplayer_1590684639_a7ab05ab8d_playlist.json";
    /**
     * Id given to every playlist this activity builds, both the direct one in onCreate and the
     * seed handed to the manager before expanding.
     */
    private static final String PLAYLIST_ASSET = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";

    /**
     * Activity-preferences key holding the first fully visible row, written by saveListState on
     * each pause and read by restoreListScroll after the adapter is set.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static boolean firstRun = true;

    /**
     * -1 means not yet resolved; onCreate resolves it once through AppName, and the share paths
     * use it for the fallback text naming the app.
     */
    int appNameResId = -1;
    /**
     * These three codes serve both as runtime permission request codes and as values of
     * pendingRequestType; requestRingtonePermission and onRequestPermissionsResult map each to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Which sound type and which row were chosen while a permission dialog or the system
     * write-settings screen is open. Both use -1 for nothing pending, and every finishing,
     * declining or cancelling path resets both together.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quickly toggling shuffle or repeat replaces the shown text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons, the title and the time texts, and for an
     * active shuffle or repeat indicator; applyToolbarColors recomputes it.
     */
    private int swatchColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors sets it to the swatch,
     * blended with the toolbar theme color when that theme attribute exists.
     */
    private int secondaryColor = -536870913;
    /**
     * Only set when onToolbarSwatchReady receives a color other than -1; it then becomes the
     * background of the controls bar.
     */
    private int primaryColor;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect; it selects
     * whether playTrackAt refreshes the UI or binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued so onStart does not bind a second time while one is outstanding;
     * onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and null before that; almost every playback path
     * checks it first and falls back to doing nothing or to local playlist changes.
     */
    private AudioService audioService;
    /**
     * Taken from the cache binder; when null, the download and delete menu actions send intents to
     * the cache service instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is replaced by the manager's result, or by the service's
     * own instance when the service already plays the same playlist, so adapter and service can
     * share one object.
     */
    private Playlist playlist;
    /**
     * When true, a connected service starts track 0; onCreate resets it, and each path that acts
     * on it clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist can be expanded, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays describe a playlist that the manager must load or expand; it
     * decides load versus direct build in onCreate and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfigChange;
    /**
     * The refresh menu item, or null before the menu is created or when the item was removed; show
     * and hide of refresh progress fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Background pass that reconciles list rows with cache records; started each time the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheServiceBound;
    private CacheManager pendingLoader;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared against the no_track string to decide when a title may be
     * replaced.
     */
    private String statusText;
    /**
     * seekBar and titleView are cleared in onStop, so the next refresh looks them up again from
     * the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Phase of the blink: each tick shows the current time when true and hides it when false, then
     * flips the flag.
     */
    private boolean titleBlinkOn = false;

    // toggles the current time view while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has found and cached the time view, so the
            // blinker cannot touch a view that was never looked up.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared by every instance of this activity because it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Built while the activity is constructed, so it posts to the thread that created the
     * activity; task callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private int autoPlayIndex = -1; // index of track to auto-play, from the launching intent

    // track info dialog state
    boolean showingTrackInfo;
    /**
     * Texts shown by onPrepareDialog in the track-info dialog. onTrackInfoLoaded fills them, and
     * onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog; onSaveInstanceState reads the scroll position from its scroll
     * view while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved in instance state and reapplied by
     * onPrepareDialog after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running metadata lookup, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by onTrackInfoLoaded.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row whose info is being fetched. onPrepareDialog reads it to start the lookup, and
     * onSaveInstanceState stores it so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose lookup gave no result; isNewHtml compares against it so
     * asking again for that stream skips the network fetch. Saved under the key LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than being written here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590684639_a7ab05ab8d_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering the three receivers in onStart and unregistering them in onStop;
        // the broadcasts are local to this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590684639_a7ab05ab8d_activity_title);
        
        // The controls layout is inflated into a stub. With NO_ID as inflated id the stub leaves
        // the inflated root's own id in place, which matters because onToolbarSwatchReady looks
        // the controls up by id; a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached here and reused by updatePlayPauseButtons, which only looks them up again when
        // these are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All six control buttons route to onClick, which dispatches on the view id.
        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide this list, since its methods are called without a null check;
        // fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when saved state still holds a pending lookup; together with showingTrackInfo it
        // lowers the load max age to 0 below.
        boolean gettingTrackInfo = false;

        if (appNameResId == -1) {
            appNameResId = AppName.getResId(this);
        }

        // Reads back exactly the keys written in onSaveInstanceState; statusText is pushed to the
        // title at once so the title survives recreation before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack from the launching intent, -1 meaning none; the service connection or
        // setupAdapter plays it once and resets it to -1.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three startup paths: when the manager is idle and the playlist is expandable, ask it to
        // LOAD the saved file and wait for its broadcast; when it is not expandable, build the
        // playlist here from the resource arrays; when the manager is still busy, only restore
        // refresh state and wait.
        if (!Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590684639_a7ab05ab8d_track_types, R.array.Audioplayer_1590684639_a7ab05ab8d_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a lookup restored from saved state or an open info dialog gives 0;
                // otherwise the max age is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                final long maxAge = (gettingTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                Intent loadIntent = new Intent("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.action.LOAD", null, this, Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILENAME", DATAFILE);
                loadIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The load result comes back later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver; the playlist field stays null until then.
                startService(loadIntent);
            } else {
                // The four resource arrays are passed together, so each track's file, title,
                // description and type come from the same position in each array; shuffle and
                // repeat come from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ASSET;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audioplayer_1590684639_a7ab05ab8d_track_files,
                        R.array.Audioplayer_1590684639_a7ab05ab8d_track_titles,
                        R.array.Audioplayer_1590684639_a7ab05ab8d_track_descriptions,
                        R.array.Audioplayer_1590684639_a7ab05ab8d_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.typeName = getClass().getName();
                playlist = trackBuilder.build();

                // Attaches the list adapter now; the service is usually not bound yet, so any
                // auto-play waits for onServiceConnected.
                setupAdapter();
            }
        } else {
            // Only on a fresh start are these computed; after recreation the saved bundle already
            // restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590684639_a7ab05ab8d_track_types, R.array.Audioplayer_1590684639_a7ab05ab8d_track_files);
                needRefreshAction = playlistExpandable;
            }

            // playlist is still loading
            if (Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Rotation at creation time, read from the default display when one is available.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyToolbarColors to derive the swatch from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means derive the swatch as the contrast color of the toolbar theme color; any
     * other value is used as is. When the layout lacks the toolbar theme attribute both colors
     * keep their previous swatch value. Each tint below is applied only when that view exists.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            swatchColor = color;
        } else {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attr));
            }
        }

        // Starts equal to the swatch, so without a toolbar theme the indicators use the same tint
        // as the other controls.
        secondaryColor = swatchColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            // Blends the toolbar theme color with the swatch to give the dimmer tint used for
            // inactive shuffle and repeat indicators.
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, attr), swatchColor);
        }

        final ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(swatchColor);
        }

        // This local and totalTimeView below shadow the fields of the same names; the fields are
        // left untouched here.
        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(swatchColor);
        }

        final ImageView prevView = findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(swatchColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor) {
        // -1 means no primary color was found, so the controls background is left as it was.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;

            final LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.primaryColor);
            }
        }

        // The status bar color becomes the swatch; if it is -1, applyToolbarColors falls back to
        // the theme-derived color.
        applyToolbarColors(statusBarColor);
    }

    private static String buildEventName() {
        // Returns "audio_event", the lowercased activity type followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type again each start, so a preference change made while stopped takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against a second bind when playTrackAt already issued one that has
        // not connected yet.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.ixlerel.dev573084.app761210.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives at
                // serviceConnection.
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service binding is independent of the audio one; each connection starts a new
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are built only when null; onStop unregisters and nulls them, so each start
        // registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver dispatches on.
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev573084.app761210.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev573084.app761210.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev573084.app761210.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev573084.app761210.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev573084.app761210.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev573084.app761210.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev573084.app761210.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is included in this filter, though PlaylistManagerReceiver has no
            // branch for it, so it is received and ignored.
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the services connect, so with no bound service it shows the idle state;
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists report the restart to the ad manager.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the visible row and playback state each time the activity leaves the foreground,
        // so restoreListScroll can return to the same row.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved through the manager on each stop, unless the manager
        // reports a save already in progress.
        if (playlistExpandable) {
            if (!Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the loop between rows and keeps onPostExecute from running, so the task
        // does not touch a stopped activity's list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these two views forces the next refresh to look them up again; the refresh
        // progress is collapsed so it does not persist after the stop.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A lookup still running would call back into this activity after it is gone, so it is
        // cancelled and its track forgotten.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a lookup is in progress, so onCreate reads its absence as no lookup.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll offset is read from the live dialog view only while it is showing; otherwise the
        // saved field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh state is kept so a recreated activity shows the same menu and progress.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Connecting to a service already paused on this playlist starts the blink at once,
            // since no STATE_CHANGED broadcast may follow.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists: an empty service receives ours; a service already
            // holding the same playlist keeps its instance, which becomes ours and the adapter's
            // so current index and state match; a service playing a different playlist is left as
            // is.
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;

                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit index from the launching intent wins over autoPlayPending; both are
                // cleared so later reconnections do not replay the track.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set after connecting because getShuffleMode and getRepeatMode may
            // fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at its shared data file and merges this activity's own
            // cache file into it before the sync task reads cache state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Audioplayer_1590684639_a7ab05ab8d_cache.dat");

            // The task is given the activity directly and reaches its playlist and services
            // through that reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1590684639_a7ab05ab8d.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops pendingLoader.
            pendingLoader = null;
        }
    };

    /**
     * Hands the manager a seed playlist carrying only the id and modes (no tracks are added here)
     * through the static setCurrentPlaylist, then sends the resource array ids and file name. The
     * result comes back as PLAYLIST_EXPANDED or ERROR; SAVE_AFTER_EXPANDING asks the manager to
     * store the expanded list itself.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ASSET;
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.typeName = getClass().getName();
        Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_files);
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_titles);
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_types);
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILENAME", DATAFILE);
        expandIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Progress stays visible until PlaylistManagerReceiver hides it on EXPANDED or an
        // expanding ERROR.
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as both selection and context-menu
     * listener; later calls only swap the playlist in. Auto-play then runs only when the service
     * is stopped, or paused on a different playlist. Example: service paused on this same playlist
     * with autoPlayIndex 3 means nothing plays, but the index is still cleared.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590684639_a7ab05ab8d));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores scroll after the adapter has its rows, so the saved position exists.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            Playlist p;

            if (autoPlayIndex >= 0) {
                p = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(p);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                p = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(p);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play source is set, so there is no flag to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemSelected(int index) {
        // Negative indexes are ignored, so an adapter reporting no position cannot start playback.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in our playlist first, then plays only if the adapter yields an item
     * for that index and the service is known. The service receives our playlist, a reset error
     * count and stop-after-current cleared before the play intent names the index. startService
     * keeps the service running after this activity unbinds.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStopAfterCurrent(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev573084.app761210.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view forces the next title update to look it up again.
            titleView = null;

            if (serviceBound) {
                refreshPlayerUi();
            } else {
                // The play intent also serves as the bind intent, so a service that is not yet
                // bound receives both the start and the binding.
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity
     * preferences used for list scroll.
     */
    private static final String PREFS_KEY = "com.ixlerel.dev573084.app761210.AudioActivity";
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to our playlist and to the indicator, then persists its
     * enum name under REPEAT_MODE with a synchronous commit; an empty or null message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles our playlist, and the service's playlist only when its order
     * differs from ours or we have none; switching to SEQUENTIAL only changes the mode fields and
     * does not reorder either list. The mode name is persisted under PLAYLIST_MODE.
     */
    @SuppressWarnings("ConstantConditions")
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order of sources: saved preference, then our playlist, then the service, then OFF. The saved
     * lookup passes OFF as its default, so the later sources only matter when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; the saved lookup's default means later
     * sources only matter without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not one of the enum's
        // names.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity; a missing entry scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, which an empty list or one with no
            // fully visible row gives, is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (first != RecyclerView.NO_POSITION) ? first : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    // Playback state and current track are stored alongside the scroll row only
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced to the action bar with its own icon when enabled, otherwise removed from
        // the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always follow
        // the current modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();

            if (sub != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int selectedId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selected = sub.findItem(selectedId);

                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();

            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF keeps the default repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = sub.findItem(selectedId);

                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat changes are handled only when a playlist exists; otherwise handled stays
            // false and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries change the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Stores the scroll row before expanding so the list can return to it when the new
                // playlist arrives.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // Prefers the service's now-playing text when prepared, skipping the no_track
                // placeholder, and appends the uri for web links. Example: title T from a web link
                // u gives the listening_to text for T, a space, then u. Otherwise the current row
                // of our playlist is described, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isWebLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += playingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.get(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                // The stop request is sent only when the service is known, but the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // Comparing against the service's playlist decides whether transport buttons and
        // broadcasts concern this list.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Invalid rows get no menu. The ringtone entry also needs a
     * phone service, since setRingtone refuses ringtones on devices without one.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(itemIndex);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a row index, so such items go to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int itemIndex = item.getItemId();

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need permission to write system settings,
            // then storage permission; each path remembers the row and type while asking.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Share builds its text from the selected row; an empty description falls back
                    // to the app name, and a missing row or playlist shows an error toast instead.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            String shareText = buildShareText(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppName.get(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // The row is stored before showing the progress dialog because
                        // onPrepareDialog reads it to start the lookup.
                        pendingTrack = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download then play: only remote, non-live tracks. The play PendingIntent carries
            // index, player type, playlist id, manager prefix, optional title and a nested
            // PendingIntent that reloads the saved playlist; each PendingIntent gets its own
            // request code from RequestCodes. A bound cache service queues it directly, otherwise
            // a DOWNLOAD intent carries the same data.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playAction = new Intent("com.ixlerel.dev573084.app761210.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.ixlerel.dev573084.app761210.extra.TRACK_INDEX", itemIndex);
                        playAction.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            playAction.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        playAction.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playAction.putExtra("com.ixlerel.dev573084.app761210.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.createLoadIntent(this, DATAFILE);
                        PendingIntent loadAction = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playAction.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYLIST_LOAD_INTENT", loadAction);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playAction, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadAction = new Intent("com.ixlerel.dev573084.app761210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAction.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", selectedItem.uri);
                                downloadAction.putExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", true);
                                downloadAction.putExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadAction);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, for remote non-live tracks, through the bound cache service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadAction = new Intent("com.ixlerel.dev573084.app761210.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAction.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", selectedItem.uri);
                            downloadAction.putExtra("com.ixlerel.dev573084.app761210.extra.AUTOPLAY", false);
                            startService(downloadAction);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(itemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause only acts when the row is the current track of the playlist the service is
                // playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setStopAfterCurrent(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Reset: for the current track in the playing playlist, seek to 0 and zero the cached
            // byte total; for any other row only zero the byte total, and only if the cache
            // service is bound. The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setTotalBytes(playlist.getUri(itemIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setTotalBytes(playlist.getUri(itemIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached copy through the bound cache service or, without one,
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteAction = new Intent("com.ixlerel.dev573084.app761210.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAction.putExtra("com.ixlerel.dev573084.app761210.extra.FROM_URI", selectedItem.uri);
                            startService(deleteAction);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The request is stored first so the permission result can finish it. With storage permission
     * already granted the sound is set immediately and the request cleared; otherwise a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult completes it.
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        this.pendingRequestType = requestCode;
        this.pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored request type, which still names the sound chosen
                            // when the dialog opened.
                            ActivityCompat.requestPermissions(Audioplayer_1590684639_a7ab05ab8d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
            };

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Request code for the system write-settings screen, distinct from the three sound codes.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    private void requestWriteSettingsPermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;

        // OK opens the system write-settings screen for this package; Cancel, any other button, or
        // dismissing the dialog clears the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev573084.app761210"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is decided by checking canWriteSettings again rather than by resultCode;
        // with permission now granted, the stored request continues to the storage permission
        // step.
        switch (requestCode) {
            case WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        requestRingtonePermission(pendingRequestType, pendingItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
        }

        // The superclass receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Clears the task and pending track first, so the progress dialog's cancel listener finds
     * nothing left to cancel, then posts the dialog work to the handler's thread. A null or empty
     * result shows only the track title and hides the stream section. Artist, album and year are
     * always blanked here, so those sections stay hidden.
     */
    void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // LoadResult.empty() is compared by reference, so only that instance or null
                    // counts as no result.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        // Example: item title A with song title B gives A, a blank line, then B;
                        // with no song title only A is shown.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from serverStatus being non-zero,
                        // current and unique listeners, peak listeners, maximum listeners, then
                        // bitrate.
                        trackInfoShoutcast =
                                (getString((result.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak) +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    // A stream whose statistics page gave nothing is kept, so asking again shows its
                    // title without a new lookup.
                    if (item.type.isLiveStream() && (result == null || result == LoadResult.empty())) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Blanks every track-info text and resets the scroll so a later showing starts empty and at
     * the top.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Fills the open track-info view from the fields; onPrepareDialog does the filling.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    void refreshTrackInfoOptions() {
        // Makes onPrepareOptionsMenu run again, updating the checked menu entries.
        supportInvalidateOptionsMenu();
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never new; a uri equal to lastHtml is not new, so it is answered with an
        // empty result without a fetch.
        return (uri != null && !uri.equals(lastHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info view is inflated with each new dialog; both OK and cancel clear
                // showingTrackInfo, so the dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate progress dialog shown while a lookup runs; cancelling it
                // cancels the running task, forgets the track and removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }

            break;

            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs on every showDialog, filling the view from the fields. Each section of
                // artist, album, year, stream statistics and description shows its heading,
                // divider and text only when that text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDiv = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDiv = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDiv = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descDiv = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descDiv != null) {
                            descDiv.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out; it is only reapplied when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descDiv != null) {
                            descDiv.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // The lookup starts here, not where the dialog is requested, so recreating the
                // activity with a pending track resumes the lookup.
                final AudioItem track = pendingTrack;

                // No track to look up, so the progress dialog is removed through the handler
                // instead of being left open.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch statistics by uri with PlaybackListeners unless that uri is
                // lastHtml, which answers at once with an empty result. Other tracks read metadata
                // from the asset file or, when not an asset, by uri.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        PlaybackListeners htmlTask = new PlaybackListeners(new TaskListener<LoadResult>() {
                            @Override
                            public void onComplete(LoadResult result) {
                                onTrackInfoLoaded(track, result);
                            }

                            @Override
                            public void onProgress(LoadResult loadResult) {
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    } else {
                        onTrackInfoLoaded(track, LoadResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    TaskListener<LoadResult> listener = new TaskListener<LoadResult>() {
                        @Override
                        public void onComplete(LoadResult result) {
                            onTrackInfoLoaded(track, result);
                        }

                        @Override
                        public void onProgress(LoadResult loadResult) {
                        }
                    };

                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            final String folder = playlist.folder;
                            // Example: folder music with uri a.mp3 opens music/a.mp3; a null or
                            // empty folder opens a.mp3 directly.
                            String fname = (folder != null && !"".equals(folder)) ? (folder + "/" + track.uri) : track.uri;
                            AssetFileDescriptor afd = getAssets().openFd(fname);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An unreadable asset ends the lookup: task and track are cleared and
                            // the progress dialog is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackMetadataTask metadataTask = new TrackMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs only when the service and the new playlist exist. When the service's playlist has
     * different content but is the same playlist, the new one takes the service's current track:
     * its current index if that still names the item being played, otherwise the played item found
     * by identity then by uri. A different playlist returns early without touching the service.
     * The new playlist then gets the service's player state and is handed to the service.
     */
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {
                Playlist.refreshRegistry();

                if (!playingPlaylist.contentEquals(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 2 but now plays an item that the new list
                    // holds at 5; the item check fails, the search finds 5, and 5 becomes current.
                    int index = playingPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reconciles each playlist row with the cache service's record off the main thread, returning
     * a Boolean telling onPostExecute whether rows must be redrawn. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590684639_a7ab05ab8d activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshUi = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
                final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

                // With a bound audio service, rows are also matched against the playing item;
                // otherwise only cache availability is checked.
                if (activity.audioService != null) {
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the one being played, a placeholder empty item is used
                    // so no row is treated as the current one.
                    final AudioItem currentItem = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        // Checked before each row so cancelling in onStop stops the loop promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = (item.matches(currentItem));
                        CacheItem cacheItem;

                        // For tracked rows: an available copy whose file is gone, or with caching
                        // disabled, loses its flag; a downloaded copy regains the flag if its file
                        // exists or is reset to NONE otherwise.
                        if (activity.audioCacheService.isTracked(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.available) {
                                boolean doCache = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (!doCache) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean doCache = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (doCache) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                refreshUi = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued rows start downloading when downloads are allowed, but only
                            // for remote tracks that are not live streams; any other row still
                            // marked playing or streaming becomes STOPPED unless it is the current
                            // track.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshUi = true;
                                    }
                                }
                            }
                        }

                        // The current row takes STREAMING, PLAYING or PAUSED from the service's
                        // state, whether or not the cache tracks it yet.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                refreshUi = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only availability is reconciled; continue skips the
                    // redraw flag for rows that needed no change.
                    final int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        CacheItem cacheItem;

                        if (activity.audioCacheService.isTracked(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.available) {
                                boolean doCache = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (!doCache) {
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean doCache = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (doCache) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            refreshUi = true;
                        }
                    }
                }
            }

            return refreshUi;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Note: onPostExecute runs in UI thread
            boolean refreshUi = ((Boolean)obj).booleanValue();

            // The list is redrawn only when at least one row changed and the list still exists.
            if (!isCancelled() && refreshUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded playlist replaces ours, keeps the saved
     * modes, takes over the service's current track and updates the list; a missing saved playlist
     * triggers expansion; an expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous one; the service is then updated only if it held nothing or the
                // same playlist.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistState(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded playlist back through the manager after applying the modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistState(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here, because the expand request already asked the manager to save
                    // afterwards.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name; only expanding errors change the UI.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                    switch (loadStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev573084.app761210.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev573084.app761210.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so they cannot overwrite this screen's
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev573084.app761210.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev573084.app761210.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a State name; a missing extra makes valueOf throw.
                switch (AudioService.State.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // the blink; the title is blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button and restarts the
                    // time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi reads duration and position and starts the once-a-second
                        // progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev573084.app761210.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached; the position feeds
                // both the bar and the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev573084.app761210.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev573084.app761210.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title already shows no_track. Example: stopped with title Song A, text Song
                // B gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.ixlerel.dev573084.app761210.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlerel.dev573084.app761210.extra.ERROR_MESSAGE");

                // Service error messages replace the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private boolean hasPhoneService() {
        // Starts as true, so a device with no telephony manager counts as having phone service.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }

        return hasPhoneService;
    }

    private void setRingtone(int itemIndex, int type) {
        // Needs mounted external storage, a playlist and a valid row. Live streams are refused,
        // and so are ringtones on devices without phone service; otherwise the item, its folder
        // and the type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlerel.dev573084.app761210.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.ixlerel.dev573084.app761210.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixlerel.dev573084.app761210.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types in use are named; any other throws, and every
        // caller passes one of these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED, read-only counting as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds title then album, artist and year in parentheses, then the uri for web links, all
     * wrapped in listening_to. Example: title T, album A, year Y gives T (A, Y); title T with only
     * artist R gives T (R). A missing title uses the uri alone; nothing usable returns an empty
     * string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                shareText = title;

                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";

                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            shareText += artist;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                shareText += year;
                            }
                        }
                    }

                    shareText += ")";
                }

                if (item.isWebLink()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                title = item.uri;

                if (title != null && title.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view) {
        // Views are told apart by id; buttons missing from the layout never reach here.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands our playlist to the service and asks for the current index, or 0 when no
        // playlist exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev573084.app761210.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev573084.app761210.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only our
            // playlist's current row changes and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.NextTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets the flag so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag whether or not the menu exists, so a later menu creation does not
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshPlayerUi() {
        // Looked up fresh on each call; without a seek bar in the layout nothing else is
        // refreshed.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // When the service plays this playlist the bar is enabled; once prepared, duration becomes
        // its maximum and position its progress, a value of -1 showing 0:00. The title is replaced
        // only when unset or showing no_track, so status and error messages stay. While playing,
        // the progress updater is scheduled one second ahead.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPosition = audioService.getCurrentPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    setCurrentTimeText(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int fileDuration = audioService.getDuration();
                if (fileDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(fileDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this playlist; the time text
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not playing this playlist: the bar is disabled, all texts are reset, the title shows
            // no_track, the blink stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static setter before the SAVE request is
        // sent, so the manager has it when the request arrives.
        Intent saveIntent = new Intent("com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.action.SAVE", null, this, Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev573084.app761210.PlaylistManager.extra.FILENAME", DATAFILE);
        Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates position once a second and posts itself again only while the service is playing, so
     * pausing or stopping ends the chain; it also ends when the service or seek bar is gone, which
     * onStop causes by clearing the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int curPosition = audioService.getCurrentPosition();
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);
                setCurrentTimeText(TimeFormatter.format(curPosition));
            } else {
                // A position of -1 is handed to the bar as is, and ProgressBar clamps progress
                // into its range.
                seekBar.setProgress(curPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this playlist. Example: playing
        // another playlist shows the play button here.
        boolean show = playing && (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // Shuffle on uses the swatch tint; sequential or any other mode uses the dimmer
            // secondary tint with the plain shuffle icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            // OFF uses the plain icon with the secondary tint; ONE_TRACK switches to the
            // repeat-one icon; ALL_TRACKS uses the plain icon with the swatch tint.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String timeString) {
        // Looked up once and cached in the field; skipped quietly if the layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Caching this view here is also what lets the blinker and stopTitleBlink act on it.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see the title.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Stops blinking and leaves the time visible, but only once the time view has been found.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
