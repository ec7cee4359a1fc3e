/*
 * Exercises the four playlist manager services by feeding them request intents and recording the
 * local broadcasts they send back. handle calls one manager's onHandleIntent directly. start goes
 * through onStartCommand and then idles the service's worker looper, the way Android would deliver
 * the intents. A receiver registered in setUp for five result names under all four action prefixes
 * collects every broadcast, and events turns each one into its name plus its STATUS extra. Because
 * the current playlist is static manager state, setUp resets it before each test.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.";
    /**
     * Extras use one prefix for every manager, while actions use each manager's own prefix from
     * PREFIXES.
     */
    private static final String EXTRA = "com.ixlerel.dev573084.app761210.PlaylistManager.extra.";
    private static final String FILE = "list.json";
    /**
     * Action prefixes of the four managers. They line up by index with setters and types in the
     * last test.
     */
    private static final List<String> PREFIXES = List.of(PREFIX,
            "com.ixlerel.dev573084.app761210.Audioplayer_1590667975_81684bc2ed.PlaylistManager.",
            "com.ixlerel.dev573084.app761210.Audioplayer_1593339001_cdd2f45967.PlaylistManager.",
            "com.ixlerel.dev573084.app761210.Audioplayer_1598921019_61c03686cc.PlaylistManager.");

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audioplayer_1590684639_a7ab05ab8d_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : PREFIXES) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";
        // Each test starts from this static playlist, built from an id alone.
        Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private List<String> handle(String action, String filename, long maxAge) {
        broadcasts.clear();
        manager.onHandleIntent(request(PREFIX, action, filename, maxAge));
        return events();
    }

    /**
     * Builds a request for one action. It carries the file, the maximum age in milliseconds, the
     * four track array ids, and saving after expanding switched on.
     */
    private static Intent request(String prefix, String action, String filename, long maxAge) {
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590684639_a7ab05ab8d_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The broadcasts since the last clear, as their names after "broadcast." and their status. */
    private List<String> events() {
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, action ...broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes
            // PLAYLIST_NOT_LOADED STALE; without a status, only the name remains.
            events.add(broadcast.getAction().substring(broadcast.getAction().indexOf("broadcast.") + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return events;
    }

    /** Starts each intent on a manager as Android does, and runs its worker until it is idle. */
    private List<String> start(IntentService service, String prefix, String... actions) {
        broadcasts.clear();
        for (String action : actions) {
            // Every request uses FILE with max age 0, flags 0 and start id 1.
            service.onStartCommand(request(prefix, action, FILE, 0), 0, 1);
        }
        // mServiceLooper is IntentService's private worker looper. Idling it runs every queued
        // intent through onHandleIntent in order.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        return events();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        StreamServer server = new StreamServer();
        server.start(8765);
        try {
            // The 4 shipped rows, with Remote Playlist replaced by its 2 fetched entries, give 5;
            // the second fetched entry sits last, at index 4.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", FILE, 0));
        } finally {
            server.stop();
        }
        Playlist expanded = Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8765/audio/second.wav", expanded.getUri(4));
        assertEquals("Second Remote Tone", expanded.getItem(4).title);

        Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared, and the file just saved is under the 60000 ms age
        // limit, so LOAD restores a playlist with the same content.
        assertEquals(List.of("PLAYLIST_LOADED"), handle("LOAD", FILE, 60000));
        assertTrue(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getCurrentPlaylist().contentEquals(expanded));
    }

    @Test
    public void unfetchableListStaysAndBadFilesAreNotLoaded() throws Exception {
        // no server: the remote list cannot be fetched and stays as it is
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", FILE, 0));
        // The expansion still reports EXPANDED and SAVED, keeping 4 rows with the remote list's
        // own URI at index 3.
        Playlist expanded = Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost:8765/playlist.m3u", expanded.getUri(3));
        assertEquals(4, expanded.size());

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", "missing.json", 0));

        File file = new File(context.getFilesDir(), FILE);
        // Two days back, 172,800,000 ms, is past the one-day limit of 86,400,000 ms, so LOAD
        // reports STALE. With max age 0 the same file loads, so 0 turns the age check off.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle("LOAD", FILE, 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), handle("LOAD", FILE, 0));

        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not a playlist");
        }
        // Unparseable content gives PLAYLIST_NOT_LOADED ERROR_LOADING, while a failed save is
        // reported through the ERROR broadcast with ERROR_SAVING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle("LOAD", FILE, 0));
        assertEquals(List.of("ERROR ERROR_SAVING"), handle("SAVE", "no/such/folder.json", 0));
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistOnAndStopsAtACancel() throws Exception {
        // One AudioService stays running across all four managers and is destroyed at the end.
        ServiceController<AudioService> running = Robolectric.buildService(AudioService.class).create();
        AudioService audio = running.get();
        // Each manager names its static setter differently; setters, types and PREFIXES line up by
        // index.
        List<Consumer<Playlist>> setters = List.of(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager::setCurrentPlaylist,
                AudioplayerPlaylistManager::setCurrentPlaylist, Audioplayer_1593339001_cdd2f45967_PlaylistManager::setPlaylist,
                Audioplayer_1598921019_61c03686cc_PlaylistManager::setLoadedPlaylist);
        List<Class<? extends IntentService>> types = List.of(Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class,
                AudioplayerPlaylistManager.class, Audioplayer_1593339001_cdd2f45967_PlaylistManager.class,
                Audioplayer_1598921019_61c03686cc_PlaylistManager.class);
        for (int i = 0; i < types.size(); i++) {
            IntentService service = Robolectric.buildService(types.get(i)).create().get();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.id = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";
            Playlist unexpanded = builder.build();
            setters.get(i).accept(unexpanded);
            // The audio service holds the unexpanded playlist before EXPAND runs.
            audio.setPlaylist(unexpanded);

            // the running audio service takes the expanded playlist, not the one it had
            assertEquals(PREFIXES.get(i), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start(service, PREFIXES.get(i), "EXPAND"));
            // Four rows, since no server runs here and the remote list stays as it is.
            assertEquals(PREFIXES.get(i), 4, audio.getPlaylist().size());

            // a cancel wins over later loads and expansions, each reported once
            service.onStartCommand(new Intent(PREFIXES.get(i) + "action.CANCEL"), 0, 1);
            // The cancel above is only queued. start then queues LOAD and EXPAND behind it and
            // idles the worker, which reports each as cancelled in that order.
            assertEquals(PREFIXES.get(i), List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                    start(service, PREFIXES.get(i), "LOAD", "EXPAND"));
        }
        running.destroy();
    }
}
