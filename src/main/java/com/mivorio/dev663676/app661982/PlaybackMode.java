/*
 * Has one constant, so any switch over it handles only STREAM.
 */
package com.mivorio.dev663676.app661982;

/**
 * How the screens play their tracks; streaming is the only mode.
 */
public enum PlaybackMode {
    STREAM
}
