/*
 * Tests Playlist on its own: navigation under the repeat, advance and shuffle modes, expansion of
 * remote M3U and PLS lists, saving and reading back through PlaylistLoader, and PlaylistAdapter's
 * rows. The playlist helper builds a list from bare URIs with PlaylistExpander, and uris reads a
 * list's URIs back in index order for comparison. The expansion test fetches from a StreamServer
 * on a free port and points one entry at a port with no listener.
 */
package com.ixlerel.dev573084.app761210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * URIs double as titles; descriptions and types get one empty string per URI.
     */
    private static Playlist playlist(String... uris) {
        String[] empty = new String[uris.length];
        Arrays.fill(empty, "");
        return new Playlist.PlaylistExpander("list", "name").populate(uris, uris, empty, empty).build();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndAdvanceModes() {
        Playlist p = playlist("a", "b", "c");
        // The first next on a fresh list returns a, the first track.
        assertEquals("a", p.next(Playlist.NextTrigger.MANUAL).uri);
        assertEquals("b", p.next(Playlist.NextTrigger.TRACK_FINISHED).uri);
        // OFF: the end of the list stops, the index stays on the last track
        assertEquals("c", p.next(Playlist.NextTrigger.MANUAL).uri);
        assertNull(p.next(Playlist.NextTrigger.TRACK_FINISHED));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a finished track plays again, a manual next moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertEquals("b", p.next(Playlist.NextTrigger.TRACK_FINISHED).uri);
        assertEquals("c", p.next(Playlist.NextTrigger.MANUAL).uri);
        // ALL_TRACKS wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From c, the last index, a finished track wraps to a, and previous from a wraps back to
        // c.
        assertEquals("a", p.next(Playlist.NextTrigger.TRACK_FINISHED).uri);
        assertEquals("c", p.previous().uri);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 returns null and leaves the index at 0.
        assertNull(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // MANUAL advance: a finished track does not lead on, the listener still can
        p.advanceMode = Playlist.AdvanceMode.MANUAL;
        // The index is 0 here, so a manual next gives b while the finished-track trigger returns
        // null.
        assertNull(p.next(Playlist.NextTrigger.TRACK_FINISHED));
        assertEquals("b", p.next(Playlist.NextTrigger.MANUAL).uri);
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist p = playlist("a", "b", "c", "d", "e", "f");
        Playlist sequential = playlist("a", "b", "c", "d", "e", "f");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // A random shuffle can leave the order unchanged, so it is retried up to five times before
        // the assertion.
        for (int attempt = 0; attempt < 5 && p.hasSameOrder(sequential); attempt++) {
            p.shuffle();
        }
        assertFalse(p.hasSameOrder(sequential));
        List<String> played = new ArrayList<>();
        played.add(p.getCurrentItem().uri);
        // Manual next walks the shuffled order until it returns null at the end, since repeat is
        // OFF.
        for (AudioItem item; (item = p.next(Playlist.NextTrigger.MANUAL)) != null; ) {
            played.add(item.uri);
        }
        // Six tracks and six distinct URIs, starting at d, the track at index 3 when shuffling
        // started.
        assertEquals("d", played.get(0));
        assertEquals(6, played.size());
        assertEquals(6, new java.util.HashSet<>(played).size());
        // walking back retraces the same order
        assertEquals(played.get(4), p.previous().uri);
        // SEQUENTIAL ignores the shuffle order
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(0);
        // In SEQUENTIAL mode index 0 is followed by index 1, b, whatever order shuffle left.
        assertEquals("b", p.next(Playlist.NextTrigger.MANUAL).uri);
    }

    @Test
    public void expansionPutsEachRemoteListsEntriesInItsPlace() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1590684639_a7ab05ab8d_track_types,
                R.array.Audioplayer_1590684639_a7ab05ab8d_track_files));
        int closedPort;
        // A port is taken and released at once, so nothing listens on it and the gone.m3u URL
        // cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StreamServer server = new StreamServer();
        server.start(0);
        try {
            String base = "http://localhost:" + server.getPort();
            String unreachable = "http://localhost:" + closedPort + "/gone.m3u";
            String[] files = {"one.wav", base + "/playlist.m3u", base + "/playlist.pls", unreachable};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "name");
            expander.title = "Title";
            Playlist p = expander.populate(files, new String[]{"One", "M3U", "PLS", "Gone"},
                    new String[]{"d1", "d2", "d3", "d4"}, new String[]{"file", "file", "file", "stream"}).build();

            // Each fetched list's entries take its place: the M3U row becomes indexes 1 and 2, the
            // PLS row becomes 3 and 4, and the unreachable row stays at index 5.
            assertEquals(Arrays.asList("one.wav", base + "/audio/first.wav", base + "/audio/second.wav",
                    base + "/audio/first.wav", base + "/audio/second.wav", unreachable), uris(p));
            assertEquals("First Remote Tone", p.getItem(1).title);
            assertEquals("Second Remote Tone", p.getItem(4).title);
            // A fetched entry keeps the description of the row it replaced, d3 for the PLS entry
            // at index 3, while its title comes from the fetched list.
            assertEquals("d3", p.getItem(3).description);
            assertEquals("Gone", p.getItem(5).title);
            assertTrue(p.getItem(5).type.isLiveStream());
            assertTrue(p.getItem(1).isRemote() && !p.getItem(1).isAsset() && p.getItem(0).isAsset());
            assertEquals("Title", p.title);
            assertEquals("list", p.folder);
            // After build returns, the expander reports neither running, pending nor cancelled.
            assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedPlaylistReadsBackWithItsOrderIndexAndModes() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1590684639_a7ab05ab8d/playlist_1";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.typeName = "screen";
        // Built from the four shipped track arrays and saved with index 2 current.
        Playlist saved = builder.addTracks(context, R.array.Audioplayer_1590684639_a7ab05ab8d_track_files,
                R.array.Audioplayer_1590684639_a7ab05ab8d_track_titles,
                R.array.Audioplayer_1590684639_a7ab05ab8d_track_descriptions,
                R.array.Audioplayer_1590684639_a7ab05ab8d_track_types).build();
        saved.setCurrentIndex(2);
        // Written to saved.json in the app's files directory, then read back by a second loader.
        new Playlist.PlaylistLoader(saved).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        Playlist read = loader.read(context);
        assertEquals(new File(context.getFilesDir(), "saved.json").lastModified(), loader.lastModified);
        assertFalse(loader.hasFailed());
        assertTrue(read.contentEquals(saved) && read.hasSameOrder(saved));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertSame(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("screen", read.typeName);
        assertEquals(builder.id, read.folder);
        assertTrue(read.getItem(2).type.isLiveStream());
        // Looking up row 3 by item and by URI gives the same index, 3; index 2 is the live stream
        // row of the shipped arrays.
        assertEquals(read.indexOfItem(saved.getItem(3)), read.indexOfUri(saved.getUri(3)));
        assertEquals(3, read.indexOfUri(saved.getUri(3)));
    }

    @Test
    public void adapterMarksTheCurrentRowAndOpensARowsContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = playlist("a", "b", "c");
        p.setCurrentIndex(1);
        List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The lambda records the row index each context menu request carries; the second argument
        // is null here.
        list.setAdapter(new PlaylistAdapter(activity, null, (menu, index) -> menus.add(index), p,
                R.layout.audio_list_row_audioplayer_1590684639_a7ab05ab8d));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        TextView current = list.getChildAt(1).findViewById(R.id.title);
        assertEquals("b", current.getText().toString());
        // Row 1 is current, so its title is bold.
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        TextView other = list.getChildAt(2).findViewById(R.id.title);
        // A row that is not current may have no typeface at all, so null counts as not bold.
        assertFalse(other.getTypeface() != null && other.getTypeface().getStyle() == Typeface.BOLD);
        // A long click on row 2 reaches the listener with index 2.
        list.getChildAt(2).performLongClick();
        assertEquals(List.of(2), menus);
    }
}
