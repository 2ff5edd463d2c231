package com.jalnenia.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extra.KEY) as downloaded in the cache file it was started under
 * (extra.AUDIO_CACHE_FILENAME): in the map registered for it, else the one in the file, else a new
 * one, and writes the file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.app.extra.KEY");
        String action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException error) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setLoaded(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            cacheMap.write(this, filename);
            action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException error) {
            error.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, action, intent);
    }
}
