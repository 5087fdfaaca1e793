/*
 * Plain int codes, not an enum, that banner helpers return from getType and receive back in
 * addBanner.
 */
package com.mivorio.dev663676.app661982;

/**
 * The ad networks a helper can report as its type.
 */
public final class AdTypes {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdTypes() {
    }
}
