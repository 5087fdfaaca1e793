/*
 * Loads a saved cache index on a background worker and hands it to the in-process registry kept by
 * AudioCacheService, where savers and updaters later find it by the same file name. Intents are
 * handled one at a time on the IntentService worker thread. onDestroy, on the main thread, raises
 * a flag that the worker checks only after the read has finished: a stop never interrupts the file
 * read, but it keeps a late result out of the registry. Every intent ends in exactly one local
 * broadcast.
 */
package com.mivorio.dev663676.app661982;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from the app's files and registers it with
 * {@link AudioCacheService#putCache} before broadcasting LOADED; otherwise FILE_NOT_FOUND, ERROR,
 * or CANCELLED when the service was stopped during the read. Each broadcast carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // Checked after the read, so a map read while the service was being torn down is
            // dropped instead of registered.
            if (this.cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of the general IOException handler, because FileNotFoundException is a
            // subclass of it and would otherwise end as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action is the fixed prefix plus the result word, and receivers filter on it together
        // with the default category.
        Intent resultIntent = new Intent("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
        resultIntent.putExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", false));
        this.broadcastManager.sendBroadcast(resultIntent);
    }
}
