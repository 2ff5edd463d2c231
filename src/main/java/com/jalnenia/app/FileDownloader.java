/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage as
 * a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR), each carrying the
 * extras of the intent that started it. onHandleIntent reads the extras and calls downloadFile,
 * which resolves the target file, holds a WiFi lock and passes a ProgressTracker to
 * HttpDownloader.download. A CANCEL intent is acted on at once in onStartCommand: it sets
 * cancelRequested and the tracker's cancelled flag, so onProgress returns true to HttpDownloader
 * and onHandleIntent broadcasts CANCELLED instead of DOWNLOADED. broadcastManager is set in
 * onCreate, so every broadcast depends on onCreate having run first.
 */
package com.jalnenia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs one download at a time on its worker thread, while cancel intents are read in
 * onStartCommand on the main thread, which is why fromUri, timestamp, cancelRequested,
 * progressTracker and its cancelled flag are volatile.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * URI of the download being handled, which a CANCEL must match exactly; null until the first
     * download starts.
     */
    private volatile String fromUri;
    /**
     * Start time taken from the starting intent; 0 means it had none, and then any cancel time is
     * accepted.
     */
    private volatile long timestamp;
    private volatile boolean cancelRequested;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelRequested = true;

        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.example.app.FileDownloader.action.CANCEL")) {
                String toCancel = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // A missing TIMESTAMP extra reads as 0, which switches off the time check below.
                long cancelTimestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0);

                // if timestamps are present, make sure cancel timestamp >= start timestamp
                boolean validTimestampOrNotPresent =
                        ((cancelTimestamp == 0) || (timestamp == 0)) || (cancelTimestamp >= timestamp);

                // A CANCEL without FROM_URI stops whatever is running. Otherwise it must be
                // non-empty, equal fromUri and pass the time check. For example, with a start time
                // of 1000 a cancel sent with 900 is ignored, while one sent with 1000 or with 0 is
                // accepted.
                if (toCancel == null || (toCancel.length() > 0 && toCancel.equals(fromUri) && validTimestampOrNotPresent)) {
                    cancelRequested = true;

                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }

                    // fromUri is the current download and is null if none has started yet.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is still passed to super so that it reaches the queue for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and is queued only as a no-op.
        if ("com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The shared fields are set before the download starts so that a CANCEL arriving meanwhile
        // can match them.
        fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null after downloadFile has already sent ERROR, so that case needs no further
        // broadcast here; an IllegalArgumentException for an unguessable file name is not caught.
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        if (!cancelRequested) {
            if (toFile != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                // Replaces the requested TO_PATH with the resolved file, which differs from it
                // when the request named a directory.
                broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toFile.getAbsolutePath());

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastCancelled(fromUri, intent);
        }
    }

    /**
     * Replaced for each download and read from the main thread by onStartCommand and onDestroy; it
     * is null before the first download.
     */
    volatile ProgressTracker progressTracker;

    final class ProgressTracker implements HttpDownloader.ProgressListener {
        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        /**
         * Example: at 100 MB total, 5% is 5,242,880 bytes, which beats 2,097,152, so the step is 5
         * MB; at 10 MB total, or 0 when the size is unknown, the step is 2 MB.
         */
        @Override
        public int getProgressStep() {
            // return either 5% value or 2 megabytes (to avoid spamming too much)
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Sends PROGRESS only while not cancelled and returns the flag, so a true result tells
         * HttpDownloader that a cancel was asked for.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.example.app.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.example.app.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }
    }

    /**
     * Returns the resolved file after a download or when an existing file is kept, or null after
     * an IOException, which is also reported as ERROR.
     */
    private File downloadFile(String fromURI, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromURI == null || path == null) {
            return null;
        }

        File toFile = new File(path);
        if (toFile.isDirectory()) {
            // When the path is a directory, the file name is guessed from the URL, so a directory
            // plus a URL ending in song.mp3 becomes that directory's song.mp3.
            String filename = URLUtil.guessFileName(fromURI, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // don't overwrite an already downloaded file unless asked to
        if (!overwrite && toFile.exists()) {
            // This skips the DOWNLOADING broadcast, and onHandleIntent then reports the existing
            // file as DOWNLOADED.
            return toFile;
        }

        // keep WiFi awake during the download; the lock is not reference counted
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many acquires there were.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException error) {
                    error.printStackTrace();
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromURI);
            broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toFile.getAbsolutePath());

            broadcastManager.sendBroadcast(broadcastIntent);

            // The tracker gets its own copy of the intent for the extras it sends with each
            // PROGRESS broadcast.
            progressTracker = new ProgressTracker(fromURI, new Intent(originalIntent));

            HttpDownloader.download(fromURI,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    progressTracker);
            return toFile;
        } catch (IOException error) {
            error.printStackTrace();
            broadcastError(fromURI, error.getMessage(), originalIntent);
        } finally {
            // Runs on success, on IOException and on any runtime exception from the download, so
            // the lock never outlives this call.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Reached only after an IOException has been reported as ERROR.
        return null;
    }

    /**
     * Like the other broadcasts, FROM_URI is put after the copied extras, so the URI given here
     * overrides the one in the original intent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
