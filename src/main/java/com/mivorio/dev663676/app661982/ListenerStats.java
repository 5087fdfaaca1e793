/*
 * Holds one snapshot of a stream's listener counts, bitrate, on-air flag and current song title,
 * built from the stats page. The numeric fields are public and writable; the title is fixed at
 * construction.
 */
package com.mivorio.dev663676.app661982;

/**
 * Listener statistics of a live stream, as its Shoutcast server's 7.html page gives them.
 * {@link #empty()} is one shared instance meaning "no stats"; callers compare it by reference.
 */
public class ListenerStats {
    /**
     * All zeros and an empty title, so a caller that skips the reference check still reads no
     * listeners and no title.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on air (STREAMSTATUS). */
    public int online;
    public int currentListeners;
    /** UNIQUELISTENERS. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * The parameter order follows the page's field order, not the order the fields are declared:
     * current listeners first, then status, peak, max, unique and bitrate.
     */
    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                  int totalListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The SONGTITLE field; never null, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
