/*
 * Holds the audio cache's per-URI records in insertion order, capped at size entries, and
 * serializes the whole map to an app-private file. Setters reach an entry through item(), which
 * creates a missing one and calls trim(). So touching a new URI can evict the oldest entry and
 * start a FileDeleteTask that reports to deleteListener. Both listeners are transient, so a map
 * returned by read() has none until its owner sets them.
 */
package com.jalnenia.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI, oldest first. It holds at most size items: past that the oldest item is
 * dropped and its file deleted. The map is written to and read from the cache files; its listeners
 * are not.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With size 0, any entry that item() adds is removed again by trim() before the setter
     * returns, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener
    {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    transient AudioCacheApi.StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final int size;
    /**
     * Iteration starts at the oldest insertion, which trim() removes first. Putting an existing
     * key keeps its old position, which is why merge() removes each key before putting it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException error) {
            throw new IOException(error);
        }
    }

    final synchronized void write(Context context, String filename) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /* The other map's items join this one as its newest, replacing those it has for the same URI. */
    final synchronized void merge(AudioCacheMap other)
    {
        // Locks are taken in the order this, then other. Example with size 2: this holds a, b and
        // other holds a, c. Removing and re-putting a gives b, a; adding c gives b, a, c; trim()
        // then drops b.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    final synchronized boolean isCached(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    final synchronized boolean isLoaded(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.loaded;
    }

    final synchronized void setLoaded(String fromUri, boolean loaded)
    {
        item(fromUri).loaded = loaded;
    }

    final synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh item that is not stored, so changes made to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    final String getCachePath(String fromUri)
    {
        // A name-based UUID of the URI's UTF-8 bytes, so the same URI always maps to the same file
        // name. It reads no map state, hence it takes no lock.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    final synchronized String getTempPath(String fromUri)
    {
        return getItem(fromUri).downloadPath;
    }

    final String createTempPath(String fromUri)
    {
        return getCachePath(fromUri) + ".part";
    }

    final synchronized void setDownloadPath(String fromUri, String path)
    {
        item(fromUri).downloadPath = path;
    }

    final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    final void setState(String fromUri, CacheItem.State state)
    {
        synchronized (this) {
            item(fromUri).state = state;
        }
        notifyStateChanged(fromUri, state);
    }

    final synchronized void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    final void setProgressState(String fromUri, int progress, CacheItem.State state)
    {
        synchronized (this) {
            CacheItem item = item(fromUri);
            item.progress = progress;
            item.state = state;
        }
        notifyStateChanged(fromUri, state);
    }

    private void notifyStateChanged(String fromUri, CacheItem.State state)
    {
        if (statusListener != null) {
            statusListener.onStateChanged(fromUri, state);
        }
    }

    /**
     * Callers hold the map's lock. A new entry is put last, so trim() evicts older entries, and
     * the new one survives unless size is 0.
     */
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.cachePath = getCachePath(fromUri);
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // For example, with size 10 and 11 entries only the first, oldest entry is removed.
        while (items.size() > size && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String path = entry.getValue().cachePath;
            // An evicted entry with no file on disk is dropped silently: no task runs and
            // deleteListener hears nothing.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    public final void onResult(boolean success)
                    {
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(entry.getKey(), path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
