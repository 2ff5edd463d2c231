/*
 * Worker that reads the serialized cache map named by the FILENAME extra and hands it to
 * AudioCacheService.registerCache. It then sends a local broadcast of LOADED, FILE_NOT_FOUND or
 * ERROR that carries the request's extras.
 */
package com.jalnenia.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Reads the app's cache file extra.FILENAME into a map and registers it under that name. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException error) {
            action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException error) {
            error.printStackTrace();
            action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.broadcast(this, action, intent);
    }
}
