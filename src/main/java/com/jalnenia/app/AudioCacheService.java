/*
 * Keeps the audio cache map in use plus a static registry of maps by cache file name, and drives a
 * downloader, a saver, a loader and an updater service by starting them with intents and listening
 * for their local broadcasts. A download goes through startDownload, which marks the item queued,
 * starts the downloader, moves the service to the foreground and tracks the URI in a pending set.
 * Downloader broadcasts then update item states and the progress notification, and hand downloads
 * tagged with another cache file to the updater. Saves and loads are serialized through savingFile
 * and loadingFile, and a load asked for during a save waits in queuedLoadFile until the saver
 * reports. Change and save timestamps decide whether onDestroy, or the end of the last download,
 * starts a save.
 */
package com.jalnenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* Keeps the audio cache maps and coordinates the downloader, loader, saver and updater services
   through local broadcasts. */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that audioCache belongs to, empty until selectCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME extra is given, and the
     * downloader receiver compares it with each broadcast's AUDIO_CACHE_FILENAME.
     */
    String currentFile = "";
    /**
     * Set in onCreate and used by every broadcast and receiver registration, so nothing here may
     * send before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    // Cache maps by file name. A map is registered here before a saver is started for it.
    private static Map<String, AudioCacheMap> cacheRegistry;

    // lastChangeTime is set whenever the cache map is changed, and lastSaveTime whenever the map is saved.
    // The map is saved in onDestroy() only if there is a change since the last save.
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Each receiver field is non-null only while that receiver is registered, which keeps onCreate
     * from registering it twice and onDestroy from unregistering it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is running, or empty when none is. startSaver drops a second
     * request for the same name, loadCache defers while this is non-empty, and saver broadcasts
     * for any other name are ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is running, or empty. Loader broadcasts are matched against it,
     * and loadCache skips a request for the same name.
     */
    private String loadingFile;
    /**
     * A load deferred because a save was running; the saver receiver starts it when the save ends
     * in any way.
     */
    private String queuedLoadFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Outside listener, told of each state change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Counts foreground download requests: raised by showForegroundNotification and lowered by
     * decrementActiveDownloads, which leaves the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are under way. It is null rather than empty when nothing is pending,
     * because removePendingDownload drops it once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so each progress update replaces the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to each map this service uses, so deletions made by a map are reported as DELETED
     * broadcasts or as error messages.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. onCreate replaces it if it is null or the shared EMPTY map, and onDestroy
     * sets it to null, so the wrapper methods below each check for null.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Installed on each map this service uses. It stamps lastChangeTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the state's enum name and the URI
     * before passing the change on to statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStateChanged(String fromUri, CacheItem.State newState)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", newState.name());
            intent.putExtra("com.example.app.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStateChanged(fromUri, newState);
            }
        }
    };

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * Size argument for every AudioCacheMap this service creates, so that all of them, including
     * the one made when a file is first selected, start with the same size.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set the broadcastManager first, since receivers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id created here must match the one
        // given to the builder in getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure audioCache is a real map and not missing or the shared empty one.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Without this listener, state changes would neither stamp lastChangeTime nor be
        // broadcast, and onDestroy would see nothing to save.
        audioCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the registration, so that no stale name blocks a new save or
            // defers a load.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is matched by equals on the exact string; an unknown action does nothing,
        // and the service still returns START_NOT_STICKY.
        final String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // The initial call to start the service
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // reaches startSaver, which returns without starting anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Save unless ONLY_IF_CHANGED is set and nothing changed since the last save
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // For example, with ONLY_IF_CHANGED set, lastChangeTime 1000 and lastSaveTime
                // 1200, nothing is saved; after another change at 1500, the save runs.
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // May be null. It is only sent later, when the DOWNLOADED broadcast carries AUTOPLAY
            // set to true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            startDownload(fileUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
            // The boolean result is dropped here; a deletion that fails later shows up only as an
            // ERROR broadcast.
            deleteAudio(fileUrl);
        }

        // Don't restart the service if it gets killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call raises the count and reposts under the same notification id, so several downloads
     * share one foreground notification. Each call must be balanced by a decrementActiveDownloads
     * call for the service to leave the foreground.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate. Ongoing and alert-once settings
            // let frequent progress updates replace the notification silently, and the content
            // text is set per use.
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves to currentFile, so nothing happens while currentFile is empty, because startSaver
     * rejects empty names.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, audioCache);
        }
    }

    /**
     * Saves whether or not anything changed; the ONLY_IF_CHANGED check belongs to the caller.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, audioCache);
    }

    private void startSaver(String filename, AudioCacheMap cacheToSave)
    {
        // Rejects a missing name or map and a repeat of the save in progress. A different name
        // replaces savingFile, so the earlier save's broadcasts are then ignored.
        if (filename == null || filename.length() <= 0 || cacheToSave == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheToSave);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        // Saver broadcasts are matched by this name, so it must be set before the saver can report
        // back.
        savingFile = filename;
        // Started through ContextCompat, which uses the foreground start on API 26 and later and a
        // plain start before that.
        ContextCompat.startForegroundService(this, intent);
    }

    final void loadCache(String filename)
    {
        // Skips empty names and a repeat of the file already loading, which also means that file's
        // own map is not requested twice.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        // While a save runs, the load waits in queuedLoadFile for the saver's result.
        if (savingFile != null && savingFile.length() > 0) {
            queuedLoadFile = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        loadingFile = filename;
        // Loaded with a plain start; the result arrives through AudioCacheLoaderReceiver, which
        // clears loadingFile.
        startService(intent);
        // A queued load that runs here is no longer waiting, so the queue is emptied.
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    /**
     * Static, so entries outlive any one service instance and are shared in the process. A null
     * map removes the entry, and an empty name changes nothing. The registry is created on first
     * use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            // Instantiate the registry if necessary
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheRegistry.put(filename, cacheMap);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    final void selectCache(String filename, boolean mergeFromCurrent)
    {
        // A file with no registered map gets a new one at once, holding the current items when
        // merging, and the file's contents arrive only when the loader reports LOADED. currentFile
        // switches before that load completes.
        AudioCacheMap cacheMap = findCache(filename);
        if (cacheMap == null) {
            // If the file was not found, set up a new map, and load it
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // A map found in the registry gets this service's listeners, so its deletions and
            // state changes are reported here like those of a new map.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
        }
        // Merging is skipped when the file's map is already the one in use, since
        // cacheMap.merge(audioCache) would then merge a map into itself.
        if (mergeFromCurrent && audioCache != null && cacheMap != audioCache) {
            cacheMap.merge(audioCache);
        }
        // audioCache is switched before currentFile is changed.
        audioCache = cacheMap;
        currentFile = filename;
    }

    /**
     * Both times are wall-clock milliseconds and start at 0, so this is false until the first
     * change. For example, a change at 1000 and a save at 1200 give false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a URI that is already there changes nothing.
     */
    private void addPendingDownload(String fileUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fileUri);
    }

    final boolean isDownloadPending(String fileUri)
    {
        // False for a null URI and whenever no set exists, which is the case after the last
        // pending download is removed.
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    /**
     * A plain download that neither overwrites an existing file nor starts playback.
     */
    public final boolean downloadAudio(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the download is already pending, if the file is already cached and present,
     * or once the downloader is started. Returns false with no map, an empty URI or no network.
     * For example, a cached URI whose file is missing falls through to a new download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloadPending(fromUri)) {
            // Also return true, so the caller doesn't try again while the download is under way.
            return true;
        }
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // Only a file that is recorded in the map and also present on disk counts as cached; a
            // recorded item with no file is downloaded again.
            if (!overwrite && audioCache.isCached(fromUri)) {
                String toPath = audioCache.getCachePath(fromUri);
                // Already downloaded: report it instead of downloading again.
                if ((new File(toPath)).exists()) {
                    audioCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            // With no connection, the method returns false and the item's state is left as it was.
            if (NetworkChecker.isConnected()) {
                audioCache.setState(fromUri, CacheItem.State.QUEUED);

                // Create the directory for audio files.
                (new File(audioCache.getDirectory())).mkdirs();
                // The temporary path is recorded in the map before the downloader starts; TO_PATH
                // carries the final cache path.
                String tempPath = audioCache.createTempPath(fromUri);
                audioCache.setDownloadPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", audioCache.getCachePath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                // The autoplay request travels with the download through the downloader and updater.
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Tags the download with the cache file in use now. The receiver compares it with
                // currentFile and hands the result to the updater if the service has since
                // switched files.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.OVERWRITE", overwrite);
                // The downloader receives text/html as a type it must not accept for this audio
                // download.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // Posted after the downloader is started, which raises activeDownloads by one for
                // this download.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Marked pending last, so a repeat call for this URI returns true early instead of
                // starting a second download.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteAudio(String fromUri)
    {
        // Returns true for any URI the map has cached, even when the path is empty and nothing is
        // deleted; returns false otherwise.
        if (audioCache != null && fromUri != null && fromUri.length() > 0 && audioCache.isCached(fromUri)) {
            // The file is downloaded: delete it.
            final String path = audioCache.getCachePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Delete in a background task; broadcastDeleted() is sent when deletion succeeds.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public final void onResult(boolean success)
                        {
                            if (success) {
                                audioCache.setLoaded(fromUri, false);
                                audioCache.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The callback runs later, so the map still shows the item as loaded until the
                    // deletion has finished.
                    task.execute(path);
                } else {
                    // File doesn't exist: no need to even do the delete.
                    audioCache.setLoaded(fromUri, false);
                    audioCache.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Empty after onDestroy, because audioCache is null by then.
     */
    public final String getCacheDirectory()
    {
        return (audioCache != null) ? audioCache.getDirectory() : "";
    }

    /* Most functions below are simple wrappers around corresponding AudioCacheMap functions. */
    public final CacheItem getCacheItem(String fromUri)
    {
        // CacheItem.empty() stands in for the item when no map is in use.
        return (audioCache != null) ? audioCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isEntryLoaded(String fromUri)
    {
        return (audioCache != null) ? audioCache.isLoaded(fromUri) : false;
    }

    public final boolean isCached(String fromUri)
    {
        return (audioCache != null) ? audioCache.isCached(fromUri) : false;
    }

    public final void setLoaded(String fromUri, boolean loaded)
    {
        if (audioCache != null) {
            audioCache.setLoaded(fromUri, loaded);
        }
    }

    public final void setItemProgress(String fromUri, int progress)
    {
        if (audioCache != null) {
            audioCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.State state)
    {
        if (audioCache != null) {
            audioCache.setState(fromUri, state);
        }
    }

    public final void setItemProgressState(String fromUri, int progress, CacheItem.State state)
    {
        if (audioCache != null) {
            audioCache.setProgressState(fromUri, progress, state);
        }
    }

    public final String getCachePath(String fromUri)
    {
        return (audioCache != null) ? audioCache.getCachePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri)
    {
        return (audioCache != null) ? audioCache.getTempPath(fromUri) : "";
    }

    /**
     * Receivers are unregistered first so that no late broadcast arrives mid-teardown.
     * saveIfChanged must run before audioCache is cleared, because it saves that map under
     * currentFile.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if needed
        saveIfChanged();

        if (audioCache != null) {
            // The map may stay in the static registry after this service is gone, so its
            // listeners, which refer to this service, are detached.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Have onRebind() called when clients bind again.
        return true;
    }

    /**********************************************************
     Broadcasts
     **********************************************************/
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded cache file has been switched to or merged in.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so it carries only the file name and not which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so clients cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and a text in ERROR_MESSAGE, unlike broadcastError.
     */
    final void broadcastErrorMessage(String fromUri, String msg)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.app.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**********************************************************
        The Broadcast Receivers
     **********************************************************/

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles downloader broadcasts. Events are applied to audioCache when the download was
         * tagged with currentFile, or when the current map already has the URI loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
           final String action = intent.getAction();
           String audioCacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
           // For example, a download started while currentFile was a.cache, with currentFile now
           // b.cache, gives false.
           final boolean idFound = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

           if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (idFound || audioCache.isLoaded(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                    audioCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // Also tracks downloads this service did not start through startDownload;
                    // adding a URI that is already pending changes nothing.
                    addPendingDownload(fromUri);
                    Intent bcast = new Intent();
                    bcast.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.app.extra.FROM_URI", fromUri);
                    bcast.putExtra("com.example.app.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (idFound || audioCache.isLoaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        audioCache.setLoaded(fromUri, true);
                        audioCache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Start playback through the PendingIntent if autoplay was requested.
                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignored.
                                }
                            }
                        }
                        // Worked out before removePendingDownload, because after the removal
                        // isDownloadPending would always be false.
                        boolean needUnpend = idFound || isDownloadPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (needUnpend) {
                            decrementActiveDownloads();
                        }
                    }

                    // Runs whenever the tag differs from currentFile, even when the current map
                    // was just updated as well. startUpdater returns at once if the tag is
                    // missing.
                    if (!idFound) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (idFound || audioCache.isLoaded(fromUri)))
                {
                    // Missing extras count as 0. The notification's progress bar takes int values,
                    // so the byte counts are cast, and the file name comes from the last part of
                    // TO_PATH.
                    final long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    final String name = (toPath != null) ? getFileName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Reuses the foreground notification's id, so the progress replaces the
                    // notification that showForegroundNotification posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (idFound || audioCache.isLoaded(fromUri)))
                {
                    audioCache.setState(fromUri, CacheItem.State.CANCELLED);
                    // Only downloads that are tracked, or tagged with the current file, lower
                    // activeDownloads, which keeps the count in step with
                    // showForegroundNotification.
                    if (idFound || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (idFound || audioCache.isLoaded(fromUri)))
                {
                    audioCache.setState(fromUri, CacheItem.State.ERROR);

                    // The downloader's error message is passed on in the ERROR_MESSAGE extra.
                    String msg = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(fromUri, msg);
                    } else {
                        broadcastError();
                    }
                    if (idFound || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads handed off by startUpdater. KEY holds the
     * download's URI, and the autoplay extras come from the downloader's broadcast, which
     * startUpdater copied.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String identifier = intent.getStringExtra("com.example.app.extra.KEY");
                if (identifier != null && identifier.length() > 0) {
                    final String path = intent.getStringExtra("com.example.app.extra.PATH");
                    // File is saved: handle the autoplay and broadcastDownloaded.
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // Clients get DOWNLOADED either way, but the count is lowered only for a
                    // download that is still pending, which avoids a second decrement for the same
                    // download.
                    if (isDownloadPending(identifier)) {
                        removePendingDownload(identifier);
                        broadcastDownloaded(identifier, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(identifier, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String identifier = intent.getStringExtra("com.example.app.extra.KEY");
                // A cancel or error only frees the pending slot, and nothing is broadcast.
                if (identifier != null && identifier.length() > 0 && isDownloadPending(identifier)) {
                    removePendingDownload(identifier);
                    decrementActiveDownloads();
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String identifier = intent.getStringExtra("com.example.app.extra.KEY");
                if (identifier != null && identifier.length() > 0 && isDownloadPending(identifier)) {
                    removePendingDownload(identifier);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Only broadcasts for the file in savingFile are acted on. Any outcome clears savingFile and
     * then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                final boolean idFound = (filename != null && filename.equals(savingFile));
                if (idFound) {
                    // Stamped only on success, so after CANCELLED or ERROR hasUnsavedChanges stays
                    // true and a later save is still due.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcast);
                    // Must be cleared before the queued load starts, or loadCache would see a save
                    // still running and queue the file again.
                    savingFile = "";
                    // Start loading a different file if one is queued.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                final boolean idFound = (filename != null && filename.equals(savingFile));
                if (idFound) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                final boolean idFound = (filename != null && filename.equals(savingFile));
                if (idFound) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE chooses between merging the loaded map into the one in use and switching to
     * it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final boolean mergeAndDelete;

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // The loaded map is merged into the current one and its file is deleted.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Switch to the loaded map, merging in the items of the map in use so far:
                        // the current file's, or the file that LOAD_CACHE asked for.
                        if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                            // loadingFile is cleared only after this call. If no map is registered
                            // for the file, the load that selectCache starts is therefore skipped
                            // by loadCache's same-name check.
                            selectCache(filename, true);
                            if (filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Cancellations for files other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is recorded so it will not be looked for
                    // again; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors while loading for a merge are ignored.
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Takes the map registered under filename, merges the map in use into it, and makes it the map
     * in use under currentFile. It then deletes the merged file in the background, records it as
     * not found and drops its registry entry. Returns true only when a map was found.
     */
    private boolean mergeCache(String filename)
    {
        // Nothing to merge when the file is the current one.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap mergedMap = findCache(filename);
        if (mergedMap != null) {
            mergedMap.deleteListener = deleteListener;
            mergedMap.statusListener = cacheStatusListener;
            if (mergedMap != audioCache && audioCache != null) {
                mergedMap.merge(audioCache);
            }
            // We now refer to the merged map
            audioCache = mergedMap;
            // But keep the same current file: it hasn't changed!
            registerCache(currentFile, audioCache);
            // Now, delete the merged file from the file system in the background.
            File cacheMapFile = getFileStreamPath(filename);
            String fullPath = cacheMapFile.getAbsolutePath();
            if (cacheMapFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    public final void onResult(boolean success)
                    {
                        // Result ignored.
                    }
                });
                task.execute(fullPath);
            }
            // Recorded right away, without waiting for the background deletion to finish.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                // Remove the merged cache from the registry
                cacheRegistry.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes to a private preferences file named after this class. For example, the file name
     * a.cache sets the key notfound_a.cache to true. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        // Records in the preferences that the cache file is not to be looked for again.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs =
            context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Drops the set once it is empty, so isDownloadPending's null check answers for an empty set
     * too.
     */
    private void removePendingDownload(String fileUri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void decrementActiveDownloads()
    {
        // For example, a count of 2 becomes 1 and the service stays in the foreground, while 1
        // becomes 0 and the service saves and leaves it. A stray call at 0 gives -1, which is
        // clamped back to 0.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            // Save pending changes before leaving the foreground.
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * Asks the updater to record a finished download in the cache file it was tagged with. The
     * file name, key and path are all required, and an empty one means nothing is started.
     */
    private void startUpdater(String audioCacheFilename, String key, String path, Intent intent)
    {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

        // Pass along all the extras of the downloader's broadcast, including the autoplay ones.
        if (intent != null) {
            // The extras are copied first, so the three values put below replace any copied values
            // that use the same keys.
            updateIntent.putExtras(intent.getExtras());
        }

        updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.example.app.extra.KEY", key);
        updateIntent.putExtra("com.example.app.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * For example, /music/a/song.mp3 gives song.mp3. A backslash is looked for only when there is
     * no slash, and a path with neither is returned whole.
     */
    private static String getFileName(String pathname)
    {
        if (pathname == null) {
            return "";
        }
        int pos = pathname.lastIndexOf('/');
        if (pos < 0) {
            pos = pathname.lastIndexOf('\\');
        }
        return (pos >= 0) ? pathname.substring(pos + 1) : pathname;
    }
}
