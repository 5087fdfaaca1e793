/*
 * Plain holder of three mutable tag strings; only code in this package can construct one, and the
 * constructor checks nothing.
 */
package com.mivorio.dev663676.app661982;

/**
 * Tags read from a track: artist, album and year. Any of them may be null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
