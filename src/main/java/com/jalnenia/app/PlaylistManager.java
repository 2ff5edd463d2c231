/*
 * Background service that loads, expands and saves playlists on request, driven by Intent actions
 * and answering with local broadcasts. onStartCommand runs first on the main thread and acts on
 * CANCEL at once, while onHandleIntent runs each queued request in turn on the worker thread and
 * sends LOAD, EXPAND and SAVE to loadPlaylist, the inline expansion or savePlaylist. Progress goes
 * through setStatus, which keeps it both in a field and in shared preferences, so the static
 * helpers can read it from any component. The static currentPlaylist is shared by all instances: a
 * successful load or expansion replaces it, and EXPAND and SAVE start from it.
 */
package com.jalnenia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A subclass of {@link IntentService} that handles asynchronous playlist requests on a
 * background thread. Request are issued as <code>Intent</code>s with a particular
 * <code>action</code>.
 *
 * See also: {@link Intent}, {@link IntentService}.
 *
 */
public class PlaylistManager extends IntentService {

    // Holds references to active loaders and expanders for cancellation
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because the loader and expander are assigned on the worker thread but cancelled
     * from the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request on the main thread and checked during LOAD and EXPAND on the worker
     * thread; nothing in this class sets it back to false, so it affects every later request
     * handled by this instance.
     */
    private volatile boolean cancelled;

    // Currently active playlist
    private static Playlist currentPlaylist;

    // Holds a broadcaster for Intent requests
    private LocalBroadcastManager broadcaster;
    // Holds the current service status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor.
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1606812165_6c486f852e_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist set here is seen by every service instance and every caller of
        // getCurrentPlaylist; successful LOAD and EXPAND requests overwrite it.
        currentPlaylist = playlist;
    }

    /**
     * Returns current playlist if any.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        // The broadcaster has to exist before any request is handled, since every result path
        // sends through it.
        super.onCreate();

        // create LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Cancel any active loader/expander
        if (status != PlaylistStatus.SAVING && loader != null && ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
                || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
            // The loader is cancelled only while not SAVING, because savePlaylist also uses this
            // field, and a save in progress is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is still pending or running is cancelled; a finished one is left
        // alone.
        if (expander != null && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent processes queued
            // intents one at a time, so it would otherwise only be seen after the running load or
            // expansion had finished.
            if ("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag makes a LOAD or EXPAND that is in progress report cancellation even if
                // its loader or expander completes its work.
                cancelled = true;
                // Cancel any active loader/expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches the empty
        // CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports the request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                // Without the extra the limit defaults to one day (86,400,000 ms);
                // createLoadIntent sets 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so once a CANCEL has arrived even
                    // a fully loaded playlist is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist replaces the shared current playlist before the
                        // broadcast is sent, so a receiver calling getCurrentPlaylist finds it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist last stored, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The ID is captured before expansion so the cancel and error broadcasts below
                    // can still name the playlist after the local variable is set to null.
                    final String playlistId = currentPlaylist.id;
                    // Resolve static array resources to arrays
                    int filesTypedArrayResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesTypedArrayResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descTypedArrayResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesTypedArrayResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a missing (null) one does not;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before expansion starts skips the work and reports
                    // straight away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand() runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            // Get the input array of files
                            final String[] files = resources.getStringArray(filesTypedArrayResId);
                            final String[] titles = resources.getStringArray(titlesTypedArrayResId);
                            final String[] descriptions = resources.getStringArray(descTypedArrayResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesTypedArrayResId);
                            // The current playlist's settings, options, metadata and extras are
                            // carried onto the expander before expand() is called.
                            this.expander.settings = playlist.settings;
                            this.expander.options = playlist.options;
                            this.expander.metadata = playlist.metadata;
                            this.expander.extras = playlist.extras;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it may have
                    // returned.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist.
                        AudioService.notifyPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current playlist, so a later
                        // SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Save file
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancellation was already reported above as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current when it is handled, after any LOAD or
                // EXPAND queued before it; a null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.CANCEL".equals(action)) {
                // Was handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the load request.
     *
     * @param filename This parameter specifies the playlist file to load.
     * @param maxAge If this parameter is positive, the loaded playlist is
     *               returned only if it is not older than this.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader yields null without a new status, so the status
                // stays LOADING here.
                if (this.loader.isCancelled() || (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    playlist = null;
                } else {
                    // Check for stale data
                    final long age = now - this.loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE; a timestamp later than now gives
                    // a negative age, also STALE; a maxAge of 0 or less skips both checks.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(loader, this);
                        // Success
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent replaces the shared
                        // current playlist and broadcasts.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Handles the save request.
     * @param playlist The playlist to save.
     * @param filename The filename to save as.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input is reported without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again because this method is also reached from EXPAND, where the status is
        // EXPANDED at this point; onDestroy relies on SAVING to leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, replacing any loader left from an earlier LOAD.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here means the error path below runs only when save throws an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status in memory and in preferences
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Stored in preferences so the static getStatus helpers can read it from another component
        // without a reference to this service.
        putPreferenceString("STATUS", status);
    }

    /**
     * Puts a status preference
     *
     * @param key
     * @param value
     */
    private void putPreferenceString(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the request goes
                // on and readers see the updates in order.
                editor.commit();
            }
        }
    }

    /**
     * Returns the current status, if any
     *
     * @param context
     * @return
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Without a stored value the result is UNKNOWN; a stored name is turned back into the
            // constant with valueOf, which throws IllegalArgumentException for a name that is not
            // a PlaylistStatus constant.
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns <code>true</code> if any playlist is currently <code>EXPANDING</code>.
     *
     * @param context
     * @return
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the stored status, so they report the last status written by any
        // instance, even after the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns <code>true</code> if any playlist is currently <code>EXPANDING</code> or
     * <code>LOADING</code>.
     *
     * @param context
     * @return
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns <code>true</code> if any playlist is currently <code>EXPANDING</code> or
     * <code>SAVING</code>.
     *
     * @param context
     * @return
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an <code>Intent</code> for loading the specified playlist file so
     * that intent extras can be added in the calling activity.
     *
     * @param context
     * @param filename This specifies the playlist file to load.
     * @return
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Send task to PlaylistManager
        final Intent intent = new Intent("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.action.LOAD",
                null, context, PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Broadcasts the result of save operation.
     *
     * @param filename
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error result.
     */
    private void broadcastError(final String uri, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the status set just before this call, which tells receivers which operation
        // failed and why.
        broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when known, so receivers must treat both as
        // optional.
        if (uri != null) {
            broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", uri);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix; the extra keys do
        // not, as they use a shorter one.
        return "com.example.app.Audioplayer_1606812165_6c486f852e.PlaylistManager.";
    }
}
