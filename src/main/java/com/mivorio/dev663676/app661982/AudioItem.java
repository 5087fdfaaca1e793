/*
 * Describes one playable track and moves it between components as a Parcelable. A track's identity
 * is its URL alone: isSameTrack compares URLs and never matches the shared EMPTY item, on either
 * side. Only remote items with an http or https URL count as cacheable.
 */
package com.mivorio.dev663676.app661982;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@code url} is the stream URL, the remote file URL or the asset file
 * name (relative to the playlist's folder); it is also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared by every caller of empty(), so it must not be modified.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public String shoutcast;
    public AudioSource source = AudioSource.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, AudioSource source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasShareableUri() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isCacheable() {
        return source == AudioSource.REMOTE && hasShareableUri();
    }

    public boolean isAsset() {
        return source == AudioSource.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null URL never matches, so two items without a URL are different tracks, and EMPTY
        // never matches even itself.
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false; the second is checked inside the instance method.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and createFromParcel must read them back in the same
        // order; source travels as its enum name and returns through valueOf.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(shoutcast);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            item.source = AudioSource.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
