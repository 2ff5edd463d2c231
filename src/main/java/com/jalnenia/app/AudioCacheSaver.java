/*
 * Saves the cache map that AudioCacheService has registered under the FILENAME extra to the
 * app-private file of that name, then reports SAVED or ERROR by local broadcast. It enters the
 * foreground in onCreate. Its static helpers are also used by AudioCacheLoader and
 * AudioCacheUpdater.
 */
package com.jalnenia.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/* Writes the cache map registered under extra.FILENAME to the app's file of that name. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
        // ERROR is the default, covering both a filename with no registered map and a failed
        // write.
        String action = "com.example.app.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        broadcast(this, action, intent);
    }

    /* A service started with startForegroundService() must enter the foreground at once. */
    static void enterForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_file_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /* The broadcast carries the request's extras, as FileDownloader's do. */
    static void broadcast(Context context, String action, Intent request)
    {
        Intent intent = new Intent(action);
        // Every category of an intent must appear in a filter for the intent to match, so
        // receivers' filters must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can match the reply to its request by
        // FILENAME or FROM_URI.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
