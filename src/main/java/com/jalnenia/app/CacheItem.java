package com.jalnenia.app;

import java.io.Serializable;

/* One cached URI: its download state and progress, whether its file is loaded, and its paths. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public State state = State.READY;
    public int progress;
    public boolean loaded;
    public String cachePath = "";
    public String downloadPath = "";

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
