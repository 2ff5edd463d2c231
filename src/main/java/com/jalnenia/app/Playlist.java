package com.jalnenia.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named playlist of tracks. Playlists are built by a {@link PlaylistExpander} from arrays of
 * track data, or read back from the app's files by a {@link PlaylistLoader}, which also saves them.
 */
public class Playlist {

    final String id;
    final String name;
    final String settings;
    final String options;
    final String metadata;
    final String extras;
    final List<Track> tracks;

    /**
     * Builds the playlist a loader has read.
     *
     * @param loader
     * @param context
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        this(loader.id, loader.name, loader.settings, loader.options, loader.metadata, loader.extras, loader.tracks);
    }

    private Playlist(final String id, final String name, final String settings, final String options,
            final String metadata, final String extras, final List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.settings = settings;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * One track of a playlist.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files directory. The file holds
     * a JSON object with the save time, the playlist fields and the tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        // Written by PlaylistManager on the main thread to cancel, hence volatile
        volatile LoaderState state = LoaderState.PENDING;
        // When the playlist was saved
        volatile long timestamp;

        private String id;
        private String name;
        private String settings;
        private String options;
        private String metadata;
        private String extras;
        private List<Track> tracks = new ArrayList<>();

        /**
         * Creates a loader for reading a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader for saving the given playlist.
         *
         * @param playlist
         */
        public PlaylistLoader(final Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.settings = playlist.settings;
            this.options = playlist.options;
            this.metadata = playlist.metadata;
            this.extras = playlist.extras;
            this.tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads a playlist saved by {@link #save(Context, String)}. Content that is not a saved
         * playlist leaves the loader FAILED; a cancel arriving while the file is read leaves it
         * CANCELLED.
         *
         * @param context
         * @param filename
         * @throws IOException FileNotFoundException if there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                settings = json.optString("settings", null);
                options = json.optString("options", null);
                metadata = json.optString("metadata", null);
                extras = json.optString("extras", null);
                final JSONArray array = json.getJSONArray("tracks");
                tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the current time. A cancel arriving before
         * the file is written stops the save with an InterruptedIOException.
         *
         * @param context
         * @param filename
         * @throws IOException
         */
        public void save(final Context context, final String filename) throws IOException {
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            timestamp = System.currentTimeMillis();
            final JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("name", name);
                json.put("settings", settings);
                json.put("options", options);
                json.put("metadata", metadata);
                json.put("extras", extras);
                final JSONArray array = new JSONArray();
                for (final Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", array);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist with one track per entry of the given arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        // Written by PlaylistManager on the main thread to cancel, hence volatile
        volatile ExpanderState state = ExpanderState.PENDING;

        String settings;
        String options;
        String metadata;
        String extras;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per file. A cancel stops it before the next track.
         *
         * @return this expander, whose {@link #build()} gives the playlist
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, name, settings, options, metadata, extras, new ArrayList<>(tracks));
        }
    }
}
