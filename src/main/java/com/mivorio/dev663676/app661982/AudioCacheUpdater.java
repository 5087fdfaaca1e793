/*
 * Records one finished download in the cache index and saves it. When AudioCacheService has a
 * registered map, that map is changed, so everyone holding it sees the change and its status
 * listener hears of it. Otherwise the file is read, or a blank map is started when none exists,
 * and that private copy is only written back. It runs on the IntentService worker under a
 * foreground notification, one intent at a time, and each SET_DOWNLOADED intent ends with exactly
 * one broadcast carrying KEY.
 */
package com.mivorio.dev663676.app661982;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED with PATH in the cache index
 * AUDIO_CACHE_FILENAME (the registered map if there is one, else the file) and writes that file.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR, or CANCELLED when the
 * service was stopped first, with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.mivorio.dev663676.app661982.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.PATH");
        // Starts as ERROR, and its action changes only on success or cancellation, so an
        // IOException from read or write leaves ERROR.
        Intent resultIntent = new Intent("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // Checking for the file first means a missing file starts an empty index instead
                // of raising FileNotFoundException.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            if (this.cancelled) {
                resultIntent.setAction("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // Path, pinned flag and status are all set before the write, so the three land in
                // the same saved file. setStatus notifies only when DOWNLOADED is new for this
                // key.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
                resultIntent.setAction("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.PATH", path);
                resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false));
                // The cast selects the Parcelable overload of putExtra. AUTOPLAY defaults to
                // false, and the pending intent is passed on even when it is null.
                resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.KEY", key);
        this.broadcastManager.sendBroadcast(resultIntent);
    }
}
