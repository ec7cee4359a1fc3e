/*
 * Drives SetRingtoneService with intents that each carry an AudioItem, the asset folder and a
 * RingtoneManager type. It then checks three things: the default sound URI the service leaves,
 * that URI's MediaStore row, and the local broadcast the service sent. setUp records the action of
 * every RINGTONE_SET or ERROR broadcast in arrival order. setSound starts the service and drains
 * the AppHost before any assertion runs. The tests cover a bundled asset for all three types, a
 * track fetched from a local StreamServer and an asset that does not exist.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

/**
 * SetRingtoneService started as the player starts it, run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and broadcast actions; each key or action is formed by
     * appending a suffix such as AUDIO_ITEM or ERROR.
     */
    private static final String SERVICE = "com.ixlerel.dev573084.app761210.SetRingtoneService.";
    private static final String FOLDER = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order received. JUnit makes a new instance per test, so each test starts with
     * an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.install();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent matches only if the filter holds every category the intent names, so adding
        // the default category also admits intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * uri is either an asset name inside FOLDER or an http URL; type is one of the RingtoneManager
     * TYPE_ constants.
     */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Morning Tone", "", uri, AudioItem.Type.FILE));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        context.startService(intent);
        // Called last so the service's work and broadcast, as run through the host, are finished
        // before the caller asserts.
        host.drain();
    }

    @Test
    public void bundledTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        // Expected bytes come straight from the same asset the service is given, so the comparison
        // needs no stored copy.
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/track_one.wav")) {
            asset = in.readAllBytes();
        }
        // The three arrays are parallel: index i pairs a type with the public directory its file
        // must land in and the one MediaStore flag that must be 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            setSound("track_one.wav", types[i]);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertArrayEquals(asset, read(sound));
            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                String folder = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
                // RELATIVE_PATH may end in a slash, so one trailing slash is stripped first; for
                // example, Ringtones/ becomes Ringtones.
                assertEquals(dirs[i], folder.replaceAll("/$", ""));
                assertEquals("Morning Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int f = 0; f < flags.length; f++) {
                    // For i = 1 the notification row needs IS_NOTIFICATION 1 and the other two
                    // flags 0; the flag name is the failure message, so a failure names the wrong
                    // column.
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
            // Only the newest action is checked, because earlier passes have already added theirs
            // to the list.
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        }
    }

    private byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver lets a content URI of the stored sound yield the
        // bytes the service wrote.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws Exception {
        StreamServer server = new StreamServer();
        // Port 0 lets the server pick a free port, which getPort then reads back to build the URL.
        server.start(0);
        String remote = "http://localhost:" + server.getPort() + "/audio/first.wav";
        try {
            setSound(remote, RingtoneManager.TYPE_NOTIFICATION);

            // Expected bytes are fetched from the server again, because the stub generates its
            // tones and the test holds no copy.
            byte[] served;
            try (InputStream in = new URL(remote).openStream()) {
                served = in.readAllBytes();
            }
            assertArrayEquals(served, read(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)));
        } finally {
            // Stopping in finally frees the port and threads even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void trackThatCannotBeCopiedBroadcastsErrorAndLeavesTheSound() {
        // missing.wav is not in the asset folder, so copying it cannot succeed.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        // The whole list must equal one ERROR, so a RINGTONE_SET sent as well would fail the test.
        assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
        // Null here means the failed attempt left no default alarm sound behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
