/*
 * Covers a load, an expand and a save phase, each with an in-progress constant and its outcomes.
 */
package com.mivorio.dev663676.app661982;

/**
 * State of a screen's playlist file, as its playlist manager stores it (by name, under "STATUS").
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
