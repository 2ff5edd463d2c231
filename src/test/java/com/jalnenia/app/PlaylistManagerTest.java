/*
 * Drives PlaylistManager's expand, save, load and cancel actions under Robolectric and checks
 * three things: the local broadcasts, the static current playlist that AudioService.playlist must
 * mirror, and the status kept in shared preferences. setUp clears both static playlist references
 * because static fields outlive a single test. The run helper handles one intent synchronously,
 * drains the main looper and asserts on the last broadcast collected. Within a test, got is never
 * cleared, so got.get(0) means the first broadcast of that whole test.
 */
package com.jalnenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for actions and broadcasts; without its trailing dot it is also the name of the
     * preferences file read by the status queries.
     */
    private static final String P = "com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.";
    /**
     * The extras use a shorter prefix than the actions do.
     */
    private static final String X = "com.example.app.PlaylistManager.extra.";
    /**
     * Four string arrays in the order files, titles, descriptions, track types; the loop in the
     * round-trip test relies on this order matching its field array.
     */
    private static final int[] RES = {R.array.Audioplayer_1606812165_6c486f852e_files,
            R.array.Audioplayer_1606812165_6c486f852e_titles, R.array.Audioplayer_1606812165_6c486f852e_descriptions,
            R.array.Audioplayer_1606812165_6c486f852e_track_types};
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY = 86_400_000L;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };

    @Before
    public void setUp() {
        // Both statics are reset so that a playlist from an earlier test cannot satisfy an
        // assertion here.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    private Intent load(String file) {
        return PlaylistManager.createLoadIntent(ctx, file);
    }

    private Intent act(String a) {
        return new Intent(P + "action." + a, null, ctx, PlaylistManager.class);
    }

    // Runs the intent on a new service and checks the last broadcast
    private Intent run(Intent i, String broadcast, String status) {
        Robolectric.buildIntentService(PlaylistManager.class, i).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        Intent b = got.get(got.size() - 1);
        assertEquals(P + "broadcast." + broadcast, b.getAction());
        // Success broadcasts carry no STATUS extra, so callers pass null for those cases.
        assertEquals(status, b.getStringExtra(X + "STATUS"));
        return b;
    }

    private void write(String file, String text) throws Exception {
        // Writes into the app's private files folder, where the loads look for file names.
        try (OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandSavesAndNewServiceLoadsSameTracks() {
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander("p1", "Mix");
        start.settings = "s";
        start.options = "o";
        start.metadata = "m";
        start.extras = "e";
        // The optional fields are set so the save-and-load round trip below can show that each one
        // survives.
        PlaylistManager.setCurrentPlaylist(start.build());
        // SAVE_AFTER_EXPANDING makes one intent both expand and save, so the final broadcast is
        // PLAYLIST_SAVED and the first one is PLAYLIST_EXPANDED.
        Intent e = act("EXPAND").putExtra(X + "FILENAME", "p.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", RES[0]).putExtra(X + "TITLES_RES_ID", RES[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", RES[2]).putExtra(X + "TRACK_TYPES_RES_ID", RES[3]);
        run(e, "PLAYLIST_SAVED", null);
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        // Expanding publishes the same instance to AudioService rather than a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(3, AudioService.playlist.tracks.size());

        // Clearing the current playlist forces the next step to rebuild it from p.json.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("p1", run(load("p.json"), "PLAYLIST_LOADED", null)
                .getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = PlaylistManager.getCurrentPlaylist();
        assertSame(p, AudioService.playlist);
        assertEquals("Mix/s/o/m/e", p.name + "/" + p.settings + "/" + p.options + "/" + p.metadata + "/" + p.extras);
        assertEquals(3, p.tracks.size());
        Resources r = ctx.getResources();
        // 12 checks cover 4 arrays × 3 tracks: i / 3 picks the array and the field, and i % 3
        // picks the track, so i = 7 compares descriptions[1] with the second track's description.
        for (int i = 0; i < 12; i++) {
            Playlist.Track t = p.tracks.get(i % 3);
            String[] v = {t.file, t.title, t.description, t.trackType};
            assertEquals(r.getStringArray(RES[i / 3])[i % 3], v[i / 3]);
        }
        // A successful load leaves the persisted status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(ctx));
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "B").build());
        run(act("SAVE").putExtra(X + "FILENAME", "b.json"), "PLAYLIST_SAVED", null);
        // getFileStreamPath points at the same private folder, and a non-zero length shows
        // something was written.
        assertTrue(ctx.getFileStreamPath("b.json").length() > 0);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(ctx));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        PlaylistManager s = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // The CANCEL goes through onStartCommand, while the later intents are passed straight to
        // onHandleIntent on the same instance, which skips the service's queue.
        s.onStartCommand(act("CANCEL"), 0, 1);
        s.onHandleIntent(load("none.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p3", "C").build());
        s.onHandleIntent(act("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel still applies to the expand that follows the load, and the broadcast names
        // the playlist it skipped.
        assertEquals("CANCELLED_EXPANDING", got.get(1).getStringExtra(X + "STATUS"));
        assertEquals("p3", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
        // A cancelled expand does not publish to AudioService.
        assertNull(AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        run(load("none.json"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // Timestamp 1 is far in the past, yet without MAX_AGE_MILLISECS the file still loads.
        write("old.json", "{\"timestamp\":1,\"id\":\"o\",\"tracks\":[]}");
        run(load("old.json"), "PLAYLIST_LOADED", null);
        run(load("old.json").putExtra(X + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED", "STALE");
        // A timestamp far in the future is also STALE once a maximum age is given.
        write("future.json", "{\"timestamp\":99999999999999,\"tracks\":[]}");
        run(load("future.json").putExtra(X + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED", "STALE");
        write("bad.json", "not a playlist");
        // Unparseable content reports NOT_LOADED with status LOADING.
        run(load("bad.json"), "PLAYLIST_NOT_LOADED", "LOADING");
        // None of the failed loads replaced the playlist loaded from old.json.
        assertEquals("o", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void errorsWithoutFilenameOrPlaylist() {
        // An empty file name, an expand with no current playlist (setUp cleared it), and a save
        // with no FILENAME each end in ERROR.
        run(load(""), "ERROR", "ERROR_LOADING");
        run(act("EXPAND"), "ERROR", "ERROR_EXPANDING");
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p4", "D").build());
        run(act("SAVE"), "ERROR", "ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(ctx));
    }

    @Test
    public void statusQueriesReadPersistedStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(ctx));
        String[] status = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
        // Expected flags for each stored status: EXPANDING counts for all three queries, LOADING
        // and SAVING each for their own query only, and FRESH for none.
        String[] want = {"ELS", "L", "S", ""};
        for (int i = 0; i < status.length; i++) {
            // commit writes synchronously, so the query on the next line sees the new value.
            ctx.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status[i]).commit();
            assertEquals(want[i], (PlaylistManager.isExpanding(ctx) ? "E" : "")
                    + (PlaylistManager.isLoadingOrExpanding(ctx) ? "L" : "")
                    + (PlaylistManager.isSavingOrExpanding(ctx) ? "S" : ""));
        }
    }
}
