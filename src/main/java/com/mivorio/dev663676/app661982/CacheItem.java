/*
 * Holds the mutable download and playback state of one cached audio entry. The copy constructor
 * lets a caller take a snapshot of an entry, and empty() hands out one shared default.
 */
package com.mivorio.dev663676.app661982;

/**
 * One entry of the audio cache. {@code path} is the absolute path of the downloaded file, ""
 * when none; {@code pinned} marks a file kept for offline play.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * Every caller of empty() gets this same object, so its public fields must be treated as
     * read-only.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String path = "";
    public Status status = Status.NONE;
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        this.pinned = other.pinned;
        this.path = other.path;
        this.status = other.status;
        this.progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
