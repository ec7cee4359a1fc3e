/*
 * Robolectric tests of AudioService playback. Commands are sent straight to onStartCommand, and
 * results are checked through the local broadcasts the service sends. setUp gives every source a
 * 10000 ms duration with no preparation delay, makes one source fail on setDataSource and another
 * raise a player error 1000 ms into playback, and records five broadcast actions in the order they
 * arrive. Time moves only when idle() advances the main looper clock, so track ends, errors and
 * repeat behaviour happen at known offsets.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev573084.app761210.";
    private static final String FOLDER = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";
    /**
     * These URIs behave only as the shadow player set up in setUp makes them behave.
     */
    private static final String BROKEN = "http://localhost:1/broken.wav";
    private static final String FAILS_LATER = "http://localhost:1/fails_later.wav";

    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (source.equals(DataSource.toDataSource(FAILS_LATER))) {
                // The error fires 1000 ms into this source's playback.
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        // Setting this source as the data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException());
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created directly rather than through AppHost, and never bound.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Each file gets the title "Title " plus its name, an empty description and type "file"; the
     * error and now-playing texts checked below are built from these titles.
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + files[i];
            descriptions[i] = "";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "Playlist").populate(files, titles, descriptions, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Calls onStartCommand directly with start id 1, then runs whatever is due on the main
        // looper now, such as a preparation with no delay.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Advancing the main looper clock also drives the shadow player's playback position and
        // its scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Collects the STATE extra of each state broadcast, in the order the broadcasts
            // arrived.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the last broadcast with exactly this action, or null if none arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsBundledTrackFromPlaylistFolder() {
        service.setPlaylist(playlist(FOLDER, "track_one.wav", "track_two.wav"));
        send("PLAY", 1);

        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        // 10000 is the duration the media info provider gives every source.
        assertEquals(10000, service.getDuration());
        assertEquals("track_two.wav", service.getCurrentItem().uri);
        assertEquals("Title track_two.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void finishedTrackMovesOnByRepeatMode() {
        Playlist playlist = playlist(FOLDER, "track_one.wav", "track_two.wav");
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        // 10500 ms passes the 10000 ms end of track 0, so with repeat OFF playback moves to track
        // 1. Another 10500 ms ends that last track, and playback stops.
        idle(10500);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(10500);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        // With ALL_TRACKS, the end of track 1, which is the last one, wraps playback to index 0.
        idle(10500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so that states() shows only what the ONE_TRACK restart of track 0 broadcasts.
        broadcasts.clear();
        idle(10500);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());

        // Stop-after-current ends playback when the track ends, even under ONE_TRACK.
        service.setStopAfterCurrent(true);
        idle(10500);
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableSourcesBroadcastError() {
        Playlist playlist = playlist(FOLDER, BROKEN, FAILS_LATER, "missing.wav");
        service.setPlaylist(playlist);

        send("PLAY", 0);
        // BROKEN fails as soon as its source is set, so the service is already stopped when the
        // command returns.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Title " + BROKEN, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // 1500 ms passes the error scheduled at 1000 ms.
        idle(1500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Title " + FAILS_LATER, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        send("PLAY", 2);
        assertTrue(service.isStopped());
        // One error for each of the three tracks: BROKEN, FAILS_LATER and missing.wav.
        assertEquals(3, service.errorCount);
    }

    @Test
    public void pauseResumesWhereItWasAndStopReleases() {
        service.setPlaylist(playlist(FOLDER, "track_one.wav", "track_two.wav"));
        send("PLAY", 0);
        idle(3000);

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        // Three more seconds pass while paused; the later play resumes instead of restarting, so
        // the position is not below the paused one.
        idle(3000);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= position);

        service.seekTo(500);
        idle(0);
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the player is released, and its position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void reloadedPlaylistKeepsPlayingItemCurrent() {
        service.setPlaylist(playlist(FOLDER, "track_one.wav", "track_two.wav"));
        send("PLAY", 1);

        Playlist other = playlist("other", "track_two.wav");
        // A playlist with a different id is not adopted.
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertFalse(service.getPlaylist() == other);

        Playlist reloaded = playlist(FOLDER, "track_zero.wav", "track_one.wav", "track_two.wav");
        // This playlist has the same id with an entry added in front; the service takes it and
        // keeps track_two current at its new index 2, with state Playing.
        AudioService.onPlaylistExpanded(reloaded);
        idle(0);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, reloaded.playerState);
    }

    @Test
    public void playWithoutPlaylistWaitsForTheLoadIntentsPlaylist() {
        Intent load = new Intent(P + "load", null, service, Audioplayer_1590684639_a7ab05ab8d_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", FOLDER)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // No playlist is set, so the service fires the load PendingIntent, which shows up here as
        // the next started service.
        service.onStartCommand(play, 0, 1);
        assertEquals(P + "load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // A loaded playlist whose id differs from PLAYLIST_ID is ignored, and nothing plays.
        AudioService.onPlaylistLoaded(playlist("other", "track_one.wav"));
        idle(0);
        assertTrue(service.isStopped());

        // The matching playlist starts the waiting play at TRACK_INDEX 1.
        AudioService.onPlaylistLoaded(playlist(FOLDER, "track_one.wav", "track_two.wav"));
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("track_two.wav", service.getCurrentItem().uri);
    }
}
