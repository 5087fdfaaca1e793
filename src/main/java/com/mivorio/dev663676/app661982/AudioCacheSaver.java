/*
 * Saves a cache index that is already registered in memory; it never reads a file and never
 * creates a map, so an unregistered FILENAME can only end in ERROR. The work runs on the
 * IntentService worker, one intent at a time, under a foreground notification posted in onCreate,
 * so the write can finish while the app is in the background. The stop flag set by onDestroy is
 * checked before the write starts, not during it.
 */
package com.mivorio.dev663676.app661982;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME ({@link AudioCacheService#getCache}) to that
 * file in the app's files, then broadcasts SAVED, ERROR, or CANCELLED when the service was stopped
 * first; each with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default, covering both a missing registered map and a failed write.
        String result = "ERROR";
        if (this.cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // write holds the map's lock until the file is closed, so setters on other threads
                // wait for it.
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(resultIntent);
    }
}
