package com.jalnenia.app;

/* What a bound client of the audio cache uses beside the service's own methods. */
public interface AudioCacheApi {
    interface StatusListener
    {
        void onStateChanged(String fromUri, CacheItem.State newState);
    }

    void setStatusListener(StatusListener listener);
}
