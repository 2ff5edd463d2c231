/*
 * Robolectric tests that drive AudioCacheService through its binder and through onStartCommand
 * intents, then check broadcasts, files and cache maps. Started services do not run by themselves:
 * run() takes each queued start and executes it, so tests run the saver, loader, updater and
 * downloader in the order Android would. idle() drains the main looper so posted results and local
 * broadcasts arrive, and last() reads the newest recorded broadcast of an action. tearDown
 * destroys the service and unregisters the receiver.
 */
package com.jalnenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.app.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // AsyncTasks then run their background work on the calling thread, so FileDeleteTask
        // deletes at once. Its result is still posted to the main looper and needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Broadcasts with any other action are not recorded, so last() returns null for them.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() runs; start() calls onStartCommand directly rather than through the
        // controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // A bound client, as an activity would get it.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start(String action, String extra, String value) {
        // Each call uses start id 1 and then idles, so broadcasts sent through the main looper are
        // in received before the assertions run.
        service.onStartCommand(new Intent(PREFIX + "action." + action).putExtra("com.example.app.extra." + extra, value), 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the next service of that class that was started, as Android would.
    private Intent run(Class<? extends IntentService> serviceClass) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so starts of other classes skipped
        // here are gone for later run() calls.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // handleIntent runs onHandleIntent synchronously on the test thread; idle() then delivers
        // the broadcasts it sent.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        idle();
        return intent;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                // There is no break, so the latest matching broadcast wins, and null means none
                // arrived.
                found = intent;
            }
        }
        return found;
    }

    private File cachedFile(String uri) throws Exception {
        File file = new File(service.getCachePath(uri));
        // The directory of the service's cache path is created first, then an empty file at that
        // path.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void writeCache(String filename, String loadedUri) throws Exception {
        // Size 10 and no delete listener; the one entry is marked loaded, and the write replaces
        // any file of that name.
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        cacheMap.setLoaded(loadedUri, true);
        cacheMap.write(app, filename);
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String uri = "http://127.0.0.1/a.mp3";
        service.setItemState(uri, CacheItem.State.DOWNLOADED);
        service.setLoaded(uri, true);
        File file = cachedFile(uri);

        start("DELETE", "FROM_URI", uri);

        // The file is gone, DELETED carries the URI, and the URI reads as READY and not loaded.
        assertFalse(file.exists());
        assertEquals(uri, last("DELETED").getStringExtra("com.example.app.extra.FROM_URI"));
        assertFalse(service.isEntryLoaded(uri));
        assertEquals(CacheItem.State.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void deleteThatFailsBroadcastsAnErrorMessage() throws Exception {
        String uri = "http://127.0.0.1/b.mp3";
        service.setItemState(uri, CacheItem.State.DOWNLOADED);
        // A folder that is not empty can't be deleted.
        File folder = new File(service.getCachePath(uri));
        // mkdirs makes the cache path a directory. With a file inside, File.delete on it fails, so
        // the test expects ERROR with the path and no DELETED.
        folder.mkdirs();
        new File(folder, "inside").createNewFile();

        // deleteAudio returns true here even though the deletion it starts fails.
        assertTrue(service.deleteAudio(uri));
        idle();

        Intent error = last("ERROR");
        assertEquals(uri, error.getStringExtra("com.example.app.extra.FILE"));
        assertTrue(error.getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains(folder.getPath()));
        assertNull(last("DELETED"));
    }

    @Test
    public void oldestItemPastTheCacheSizeIsEvictedAndItsFileDeleted() throws Exception {
        File oldest = cachedFile("u0");
        service.setItemState("u0", CacheItem.State.DOWNLOADED);
        // u0 is the oldest entry, and these calls bring the count up to exactly defaultCacheSize,
        // so nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState("u" + i, CacheItem.State.READY);
        }
        idle();
        assertTrue(oldest.exists());

        // This entry is one over the size, so u0 is evicted, its file deleted and DELETED
        // broadcast. u1 becomes the oldest but is kept.
        service.setItemState("one more", CacheItem.State.READY);
        idle();

        assertFalse(oldest.exists());
        assertFalse(service.isCached("u0"));
        assertTrue(service.isCached("u1"));
        assertEquals("u0", last("DELETED").getStringExtra("com.example.app.extra.FROM_URI"));
    }

    @Test
    public void boundClientSetsItemsAndHearsStateChanges() {
        final List<String> heard = new ArrayList<>();
        service.setStatusListener((fromUri, newState) -> heard.add(fromUri + " " + newState));

        service.setItemProgressState("x", 40, CacheItem.State.DOWNLOADING);
        service.setItemProgress("x", 60);
        service.setLoaded("x", true);
        idle();

        // Only state changes reach the listener. setItemProgress and setLoaded change the item
        // without notifying, so heard holds one entry.
        assertEquals(List.of("x DOWNLOADING"), heard);
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra("com.example.app.extra.STATUS"));
        assertEquals(60, service.getCacheItem("x").progress);
        assertTrue(service.isCached("x") && service.isEntryLoaded("x"));
        assertFalse(service.isCached("y"));
        assertTrue(service.getCachePath("x").startsWith(service.getCacheDirectory()));
    }

    @Test
    public void downloadRequestsStartOneDownloaderOnlyWhenNeeded() throws Exception {
        String cached = "http://127.0.0.1/cached.mp3";
        service.setItemState(cached, CacheItem.State.DOWNLOADED);
        cachedFile(cached);

        // An item that is DOWNLOADED with its file present is answered at once with
        // ALREADY_IN_CACHE and TO_PATH. No service is started and no foreground notification is
        // shown.
        assertTrue(service.downloadAudio(cached));
        idle();

        assertEquals(service.getCachePath(cached), last("ALREADY_IN_CACHE").getStringExtra("com.example.app.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());

        // OVERWRITE reaches the downloader, and a second request while it runs starts nothing.
        Intent download = new Intent(PREFIX + "action.DOWNLOAD").putExtra("com.example.app.extra.FROM_URI", cached)
            .putExtra("com.example.app.extra.OVERWRITE", true);
        service.onStartCommand(download, 0, 1);
        // Both starts use the same intent. Only the first starts a downloader, and that start
        // keeps the OVERWRITE extra.
        service.onStartCommand(download, 0, 2);

        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("com.example.app.extra.OVERWRITE", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void saveCacheWritesTheMapToTheAppFiles() throws Exception {
        service.setItemState("s", CacheItem.State.READY);
        start("SAVE_CACHE", "FILENAME", "save.cache");

        // The SAVE_CACHE start queued AudioCacheSaver; running it writes the file, which read()
        // then checks.
        run(AudioCacheSaver.class);

        assertEquals("save.cache", last("SAVED").getStringExtra("com.example.app.extra.FILENAME"));
        assertTrue(AudioCacheMap.read(app, "save.cache").isCached("s"));
    }

    @Test
    public void loadCacheSwitchesToTheFileAndKeepsTheItemsHeld() throws Exception {
        service.setItemState("own", CacheItem.State.READY);
        writeCache("load.cache", "x");

        start("LOAD_CACHE", "FILENAME", "load.cache");
        run(AudioCacheLoader.class);

        assertEquals("load.cache", last("LOADED").getStringExtra("com.example.app.extra.FILENAME"));
        // x comes from load.cache and own was held before the switch; both must be visible after
        // loading.
        assertTrue(service.isEntryLoaded("x"));
        assertTrue(service.isCached("own"));

        // A bound client's switch to a file with no map yet keeps the items held, too.
        service.setItemState("own2", CacheItem.State.READY);
        writeCache("five-copy.cache", "y");
        service.selectCache("five-copy.cache", true);
        run(AudioCacheLoader.class);

        assertEquals("five-copy.cache", last("LOADED").getStringExtra("com.example.app.extra.FILENAME"));
        assertTrue(service.isEntryLoaded("y"));
        assertTrue(service.isCached("own") && service.isCached("own2"));
    }

    @Test
    public void loadWaitsForARunningSaveAndReportsMissingOrUnreadableFiles() throws Exception {
        start("SAVE_CACHE", "FILENAME", "first.cache");
        service.selectCache("missing.cache", false);
        Intent saver = shadowOf(app).getNextStartedService();
        // The load is queued until the saver reports.
        assertNull(shadowOf(app).peekNextStartedService());
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        idle();
        run(AudioCacheLoader.class);
        // A missing file ends in ERROR and no LOADED.
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));

        received.clear();
        try (FileOutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            // Bytes that are not a Java serialization stream make read() throw an IOException,
            // which is also reported as ERROR.
            out.write("not a cache".getBytes());
        }
        start("LOAD_CACHE", "FILENAME", "broken.cache");
        run(AudioCacheLoader.class);
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileIntoTheCurrentCache() throws Exception {
        service.setItemState("own", CacheItem.State.READY);
        writeCache("old.cache", "m");

        // The loader is built directly with MERGE_AND_DELETE rather than through the service. The
        // file's items must join the current map, the file must be deleted, and a notfound_
        // preference for it must be set.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
            .putExtra("com.example.app.extra.FILENAME", "old.cache")
            .putExtra("com.example.app.extra.MERGE_AND_DELETE", true)).create().handleIntent();
        idle();

        assertEquals("old.cache", last("LOADED").getStringExtra("com.example.app.extra.FILENAME"));
        assertTrue(service.isEntryLoaded("m") && service.isCached("own"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = "http://127.0.0.1/late.mp3";
        service.selectCache("a.cache", false);
        // The file is there already, so the downloader finishes without a server.
        cachedFile(uri);
        // The download starts while a.cache is selected, and b.cache is selected before the
        // downloader runs.
        service.downloadAudio(uri);
        service.selectCache("b.cache", false);

        run(FileDownloader.class);
        // The updater records the URI in a.cache on disk, not in the map now in use, so the
        // service does not report it as loaded.
        run(AudioCacheUpdater.class);

        assertEquals(uri, last("DOWNLOADED").getStringExtra("com.example.app.extra.FROM_URI"));
        assertTrue(AudioCacheMap.read(app, "a.cache").isLoaded(uri));
        assertFalse(service.isEntryLoaded(uri));
    }

    @Test
    public void mergeLetsTheOtherMapsItemsWinWithinTheSize() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setState("a", CacheItem.State.ERROR);
        map.setState("b", CacheItem.State.READY);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState("a", CacheItem.State.DOWNLOADED);
        other.setState("c", CacheItem.State.READY);

        // Other's a replaces this map's a and moves after b. Adding c makes three entries, so b,
        // the oldest, is evicted.
        map.merge(other);

        assertEquals(CacheItem.State.DOWNLOADED, map.getItem("a").state);
        assertTrue(map.isCached("c"));
        assertFalse(map.isCached("b"));
    }
}
