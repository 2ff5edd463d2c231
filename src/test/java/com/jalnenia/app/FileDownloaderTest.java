/*
 * Runs FileDownloader as an intent service against a local HTTP server and checks the broadcasts
 * it sends, the bytes it writes and how it handles cancelling; the AudioCacheService tests at the
 * end go through the same path. setUp starts a server on a loopback port picked by the system,
 * whose answers echo the request path. It also registers one receiver for both the FileDownloader
 * and AudioCache broadcast actions, and that receiver appends to `got`. The run helper clears
 * `got`, handles one intent synchronously and then drains the main looper so the queued local
 * broadcasts arrive. The fields `hook`, `svc` and `accept` let the server thread reach into a
 * running download and record what the downloader sent.
 */
package com.jalnenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * P is the prefix of every action and broadcast name, and X is the prefix of every extra key.
     */
    static final String P = "com.example.app.", X = P + "extra.";
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver while the main looper is idled, and emptied at the start of each run,
     * so its indexes count only the broadcasts from the latest run.
     */
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    /**
     * accept holds the Accept header of the most recent request, or null if the request sent none.
     */
    String base, accept;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it; it runs
     * while the download is waiting for the response headers.
     */
    volatile Runnable hook;
    /**
     * The service instance from the latest run, set before the intent is handled so that hook can
     * send it a CANCEL mid-download.
     */
    FileDownloader svc;
    File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("dl").toFile();
        // Port 0 lets the system choose a free port; the actual port is read back into base once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each answer's body is its path; /missing is a 404 and /page an HTML page.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Runs before any header is sent, so the downloader is still blocked on this request
            // while the hook acts.
            if (hook != null) hook.run();
            // The path doubles as the body, so "/a.mp3" yields exactly 6 bytes; the progress
            // assertions depend on this.
            byte[] body = p.getBytes();
            ex.getResponseHeaders().set("Content-Type", p.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sets Content-Length, which lets the downloader report a
            // total size.
            ex.sendResponseHeaders(p.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter f = new IntentFilter();
        // An intent that carries a category only matches a filter that lists it, so adding DEFAULT
        // keeps broadcasts that carry it from being dropped.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
            f.addAction(P + "FileDownloader.broadcast." + a);
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        // LocalBroadcastManager delivers through the main looper, which is why run idles that
        // looper before reading got.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, f);
    }

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    Intent request(String path, Object toPath) {
        // A null toPath leaves the TO_PATH extra null, which is the invalid-parameters case;
        // TIMESTAMP 1000 is what the cancel tests compare against, and listing text/html as
        // unacceptable makes /page fail.
        return new Intent(ctx, FileDownloader.class).putExtra(X + "FROM_URI", base + path)
                .putExtra(X + "TO_PATH", toPath == null ? null : toPath.toString()).putExtra(X + "TIMESTAMP", 1000L)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    List<String> run(Intent i) {
        got.clear();
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, i).create();
        svc = c.get();
        c.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // Only the FileDownloader prefix is stripped, so AudioCache broadcasts stay as full action
        // names in the returned list.
        for (Intent b : got) actions.add(b.getAction().replace(P + "FileDownloader.broadcast.", ""));
        return actions;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File to = new File(dir, "x.mp3");
        // Exactly three broadcasts are expected, in this order, and the ACCEPT_HEADER extra must
        // reach the server unchanged.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request("/a.mp3", to).putExtra(X + "ACCEPT_HEADER", "audio/*")));
        assertEquals("audio/*", accept);
        assertEquals("/a.mp3", read(to));
        // Both counts equal 6, the byte length of "/a.mp3", because the server declared the full
        // length up front.
        assertEquals(6, got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(6, got.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        Intent done = got.get(2);
        // The finished broadcast echoes the source, the absolute target path and the request
        // timestamp.
        assertEquals(base + "/a.mp3", done.getStringExtra(X + "FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals(1000, done.getLongExtra(X + "TIMESTAMP", 0));
    }

    String error(Intent i) {
        List<String> actions = run(i);
        assertEquals("ERROR", actions.get(actions.size() - 1));
        // Every failure must leave the temp folder empty, so no partial or empty file may remain.
        assertEquals(0, dir.list().length);
        return got.get(got.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
    }

    @Test
    public void reportsErrors() {
        // A null TO_PATH fails before any request and gives this exact message; the 404 and HTML
        // cases only need the status or the MIME type to appear somewhere in the message.
        assertEquals("Invalid parameters", error(request("/a.mp3", null)));
        assertTrue(error(request("/missing", new File(dir, "m"))).contains("404"));
        assertTrue(error(request("/page", new File(dir, "p"))).contains("text/html"));
    }

    @Test
    public void namesFileInFolderAndKeepsExistingFile() throws Exception {
        File to = new File(dir, "b.mp3");
        // When TO_PATH is a folder, the file is named after the last path segment, and the third
        // broadcast reports that full path.
        assertEquals("DOWNLOADED", run(request("/b.mp3", dir)).get(2));
        assertEquals(to.getAbsolutePath(), got.get(2).getStringExtra(X + "TO_PATH"));
        assertEquals("/b.mp3", read(to));
        Files.write(to.toPath(), "old".getBytes());
        // With OVERWRITE false and the file already present, the only broadcast is DOWNLOADED and
        // the old content stays.
        assertEquals(List.of("DOWNLOADED"), run(request("/b.mp3", to).putExtra(X + "OVERWRITE", false)));
        assertEquals("old", read(to));
    }

    List<String> cancelAt(long timestamp) {
        // Called from the server thread during the request, this queues a CANCEL for the same URI
        // on the running service, with startId 2.
        hook = () -> svc.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", base + "/a.mp3").putExtra(X + "TIMESTAMP", timestamp), 0, 2);
        List<String> actions = run(request("/a.mp3", new File(dir, "a.mp3")));
        // The CANCEL queued behind the download reaches onHandleIntent as a no-op.
        shadowOf((Looper) ReflectionHelpers.getField(svc, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // No broadcast in either cancel case may be an ERROR.
        for (Intent i : got) assertNotEquals(P + "FileDownloader.broadcast.ERROR", i.getAction());
        return actions;
    }

    @Test
    public void cancelsRunningDownload() {
        // A cancel stamped with the download's own timestamp, 1000, stops it, and the folder ends
        // up empty.
        List<String> actions = cancelAt(1000);
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void ignoresCancelOlderThanDownload() {
        // A cancel stamped 900, which is earlier than the download's 1000, is ignored and the file
        // is kept.
        List<String> actions = cancelAt(900);
        assertTrue(actions.contains("DOWNLOADED"));
        assertFalse(actions.contains("CANCELLED"));
        assertTrue(new File(dir, "a.mp3").exists());
    }

    CacheItem.State cache(String path) {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService s = c.get();
        // A DOWNLOAD request to the cache service is expected to start FileDownloader, and that
        // started intent is then run here synchronously.
        s.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", base + path), 0, 1);
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!i.getComponent().getClassName().endsWith("FileDownloader"));
        run(i);
        // Reads the cache item's state after the download broadcasts have been delivered, then
        // destroys the service.
        CacheItem.State state = s.getCacheItem(base + path).state;
        c.destroy();
        return state;
    }

    Intent find(String action) {
        // Returns the first AudioCache broadcast with the given action from the latest run, or
        // null if there is none.
        for (Intent i : got) if (i.getAction().equals(P + "AudioCache.broadcast." + action)) return i;
        return null;
    }

    @Test
    public void audioCacheServiceDownloads() throws Exception {
        assertEquals(CacheItem.State.DOWNLOADED, cache("/a.mp3"));
        Intent done = find("DOWNLOADED");
        assertEquals(base + "/a.mp3", done.getStringExtra(X + "FROM_URI"));
        // The cache picks the target path itself, and the file there holds the echoed body.
        assertEquals("/a.mp3", read(new File(done.getStringExtra(X + "TO_PATH"))));
    }

    @Test
    public void audioCacheServiceRefusesErrorAndHtml() {
        for (String path : List.of("/missing", "/page")) {
            assertEquals(CacheItem.State.ERROR, cache(path));
            // got is cleared by each run, so find sees only this path's broadcasts; the ERROR
            // extra FILE carries the request URI.
            assertEquals(base + path, find("ERROR").getStringExtra(X + "FILE"));
            assertNotNull(find("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        }
    }
}
