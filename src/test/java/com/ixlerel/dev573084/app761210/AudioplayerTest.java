/*
 * Drives the audio player activity under Robolectric and checks what a user would see after each
 * action: playlist rows, the track title, which of play and pause is visible, toasts, shared text,
 * the track info dialog and the device's default sounds. Each test gets a host from setUp,
 * launches the activity through it, acts through clicks or menu items, and calls host.drain()
 * before asserting on the results. Tests that need remote content start a StreamServer on port
 * 8765 and stop it in a finally block, so it stops even when an assertion fails. The static
 * helpers read state back: titles lays the list out so its rows exist, and listen records
 * broadcast action names.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

/**
 * The audio player screen as the app joins it: activity, playlist manager and audio service, run
 * by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Shared start of the playlist manager's broadcast actions. Tests pass it to listen joined
     * with a name such as PLAYLIST_LOADED, and listen keeps only the part after the last dot.
     */
    private static final String MANAGER = "com.ixlerel.dev573084.app761210.Audioplayer_1590684639_a7ab05ab8d.PlaylistManager.broadcast.";

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.install();
    }

    @Test
    public void opensWithTheShippedTracksAndNoTrackTitle() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
        // No StreamServer runs in this test, so the remote list is not fetched and its row keeps
        // the title Remote Playlist; the expansion test shows it replaced when the server is up.
        assertEquals(Arrays.asList("Morning Tone", "Evening Voice", "Local Live Radio", "Remote Playlist"), titles(activity));
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void expandsSavesReloadsAndRefreshesThePlaylist() throws Exception {
        StreamServer server = new StreamServer();
        // The server starts before the first launch, so that launch's expansion replaces Remote
        // Playlist with the fetched entries and leaves more than four rows.
        server.start(8765);
        try {
            ActivityController<Audioplayer_1590684639_a7ab05ab8d> first = host.launch();
            List<String> expanded = titles(first.get());
            assertFalse(expanded.contains("Remote Playlist"));
            assertTrue(expanded.size() > 4);
            // The expanded list is written to this file in the app's files directory; the test
            // ages its timestamp later to force a new expansion.
            File saved = first.get().getFileStreamPath("Audioplayer_1590684639_a7ab05ab8d_playlist.json");
            assertTrue(saved.exists());
            // The first activity is destroyed and drained before listen registers, so events holds
            // only broadcasts from the second launch.
            first.pause().stop().destroy();
            host.drain();

            List<String> events = listen(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
            ActivityController<Audioplayer_1590684639_a7ab05ab8d> second = host.launch();
            // The saved file is fresh, so the second launch loads it instead of expanding again
            // and shows the same rows as the first.
            assertEquals("PLAYLIST_LOADED", events.get(0));
            assertEquals(expanded, titles(second.get()));

            // refresh: the spinner shows until the expansion ends
            events.clear();
            // refreshMenuItem is a private field read by reflection. Its action view is expanded
            // right after the menu selection and collapsed after host.drain().
            second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            MenuItem refresh = ReflectionHelpers.getField(second.get(), "refreshMenuItem");
            assertTrue(refresh.isActionViewExpanded());
            host.drain();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("PLAYLIST_EXPANDED", events.get(0));
            second.pause().stop().destroy();
            host.drain();

            // a saved file older than a day is expanded again
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
            events.clear();
            host.launch();
            // The list holds exactly one event: the stale file produces no PLAYLIST_LOADED, only a
            // new expansion.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
        } finally {
            server.stop();
        }
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheControls() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // titles measures and lays out the list, so view holders exist for the rows clicked below.
        titles(activity);

        // Row 0 is Morning Tone. Clicking it starts playback, so the title changes and pause
        // replaces play.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.drain();
        assertEquals("Morning Tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Moves the main looper's clock on three seconds, so the seek bar shows progress above
        // zero from the playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);

        activity.findViewById(R.id.pause).performClick();
        host.drain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.drain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.next).performClick();
        host.drain();
        assertEquals("Evening Voice", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.drain();
        assertEquals("Morning Tone", text(activity, R.id.track_title));

        // The stop menu item stops the AudioService read through host.service and brings the play
        // button back.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.drain();
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // a source the player cannot open: the title shows the service's error message
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("refused"));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.drain();
        assertEquals("Unable to play Local Live Radio", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndSaveTheirModes() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();

        // Each click toasts the new mode at once, with no drain. Two repeat clicks step from
        // repeating the current song to repeating all songs.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // The modes are stored as the enum names SHUFFLE and ALL_TRACKS, in preferences named
        // after AudioActivity and opened with mode 0, which is private to the app.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.ixlerel.dev573084.app761210.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void showsTrackInfoForABundledFileAndForTheLiveStream() throws Exception {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();

        // Row 0 is a bundled file: the dialog shows its title and description and hides the artist
        // line.
        View info = trackInfo(activity, 0);
        assertEquals("Morning Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short bundled tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        StreamServer server = new StreamServer();
        server.start(8765);
        try {
            // With the server up and nobody listening, the status line starts with Stream is
            // online. The text is passed as the assertion message, so a failure shows it.
            String alone = ((TextView) trackInfo(activity, 2).findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(alone, alone.startsWith("Stream is online"));
            // Reading one byte from the live URL keeps a connection open as a listener until the
            // try block closes it. The second lookup therefore reports one listener and differs
            // from the first.
            try (java.io.InputStream listener = new java.net.URL("http://localhost:8765/live").openStream()) {
                listener.read();
                String withListener = ((TextView) trackInfo(activity, 2).findViewById(R.id.shoutcast_text)).getText().toString();
                assertTrue(withListener, withListener.contains("Listeners: 1"));
                assertFalse(alone.equals(withListener));
            }
        } finally {
            server.stop();
        }
        // with the server down the dialog has the title alone
        View titleOnly = trackInfo(activity, 2);
        assertEquals("Local Live Radio", ((TextView) titleOnly.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, titleOnly.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();
        // a stream server that takes the connection and never answers keeps the lookup running
        try (java.net.ServerSocket silent = new java.net.ServerSocket(8765)) {
            // Group 6 asks for track info. Index 2 is the live stream, whose lookup waits on the
            // silent socket, so the progress dialog is still open.
            activity.onContextItemSelected(contextItem(6, 2));
            TrackInfoTask task = activity.trackInfoTask;
            // Cancelling the dialog and idling the main looper runs the cancel path: the task is
            // cancelled and the activity clears both trackInfoTask and pendingTrack.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertEquals(null, activity.trackInfoTask);
            assertEquals(null, activity.pendingTrack);
        }
    }

    @Test
    public void setsABundledTrackAsEachDefaultSound() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();
        // With storage mounted and both permissions granted, only the choice of sound decides the
        // result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1, 2 and 3 set row 0, a bundled file, as the ringtone, notification and alarm
        // sound, matching types[group - 1]; for example, group 3 checks TYPE_ALARM.
        for (int group = 1; group <= 3; group++) {
            activity.onContextItemSelected(contextItem(group, 0));
            host.drain();
            assertTrue(String.valueOf(group), RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]) != null);
        }
    }

    @Test
    public void refusesSoundsItCannotSet() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 on row 2, the live stream, is refused for the notification sound, and a toast
        // says so.
        activity.onContextItemSelected(contextItem(2, 2));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes a ringtone request fail even for a bundled file.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(contextItem(1, 0));
        assertEquals("This device has no phone service for a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(contextItem(3, 0));
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // After draining, no default alarm sound exists, so the refusal also wrote nothing.
        host.drain();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheCurrentTrackAndAChosenOne() {
        Audioplayer_1590684639_a7ab05ab8d activity = host.launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio Player", sentText(activity));

        titles(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.drain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening Voice", sentText(activity));

        // Group 4 shares the chosen row rather than the current one. For the live stream, the text
        // also carries its URI.
        activity.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Local Live Radio http://localhost:8765/live", sentText(activity));
    }

    private View trackInfo(Audioplayer_1590684639_a7ab05ab8d activity, int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android does on each show.
        activity.removeDialog(2);
        // Group 6 opens track info for the row given by index.
        activity.onContextItemSelected(contextItem(6, index));
        // trackInfoTask is checked for null because not every selection leaves one. get() waits
        // for its background work, and idling the main looper then runs what was queued there, so
        // the view read below is filled in.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(activity, "trackInfoView");
    }

    private static MenuItem contextItem(int group, int index) {
        // As the tests use it, the item id carries the row index and the group id picks the
        // action: 1 to 3 set sounds, 4 shares, 6 shows track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static String sentText(Audioplayer_1590684639_a7ab05ab8d activity) {
        // Each call takes the next started activity off Robolectric's queue, so every share must
        // be read exactly once and in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static List<String> titles(Audioplayer_1590684639_a7ab05ab8d activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 480 by 4000 pixel measure and layout creates child views for the rows; only
        // rows that fit within 4000 pixels are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static String text(Audioplayer_1590684639_a7ab05ab8d activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> listen(String... actions) {
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The receiver stays registered for the rest of the test, so events keeps filling; tests
        // clear it before each phase.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot; for example, ...broadcast.PLAYLIST_LOADED
                // becomes PLAYLIST_LOADED.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return events;
    }
}
