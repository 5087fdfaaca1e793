/*
 * Keeps the audio cache index in memory and saves it as a flat binary file in the app's private
 * files. Every access to the entry table goes through the map's own monitor. Getters return copies
 * or defaults rather than live entries, and setters create a missing entry on first use. Only key,
 * path, pinned flag and status survive write and read; progress stays in memory. Status changes
 * reach the status listener after the lock is released.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one {@link CacheItem} per item URL, the key. Thread-safe; setters create
 * unknown keys, and every change of status is passed to the status listener.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Given by the owning service; the map deletes no files itself, so it never calls it. Both
     * listeners are volatile because setters run on worker threads too.
     */
    volatile FileDeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Stores a blank entry for an unknown key; callers must hold the map's lock, or, as read does,
     * work on a fresh map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Entries of the other map replace those of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies under the other map's lock, then inserts under this one's, so the two locks are
        // never held together and two maps merging into each other cannot deadlock. Entries are
        // copied, so the maps share no CacheItem, and the status listener is not told of statuses
        // that change this way.
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields an empty string rather than null.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The file for key under {@link #getDirectory()}: the URL's file name behind the key's hash,
     * so that two URLs with the same file name do not share a file.
     */
    public String createPath(String key) {
        // For example, a key whose hashCode is 255 and whose URL ends in song.mp3 gives
        // "ff_song.mp3"; a negative hash gives eight hex digits.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's folder on external storage (the map has no Context to ask).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev663676.app661982/files/audio").getAbsolutePath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Compared before assigning, so setting the same status twice notifies only once. The
            // listener is read once into a local and called outside the lock, so it may call back
            // into the map.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheManager.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A copy of the entry, or {@link CacheItem#empty()} for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Writes key, path, pinned flag and status of every entry to fileName in the app's files; the
     * map is locked until the file is closed, so two writers of one map never mix their bytes.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // Layout: an int count, then for each entry the key, path, pinned boolean and status
            // name. Strings are written in modified UTF-8 with a two-byte length, and read must
            // consume the fields in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().pinned);
                out.writeUTF(entry.getValue().status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads what {@link #write(Context, String)} wrote; FileNotFoundException when there is no
     * such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // The count is read first and counted down, so a zero count gives an empty map. A file
            // cut short ends in EOFException, which is an IOException.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            return map;
        } finally {
            in.close();
        }
    }
}
