/*
 * Registered as a Glide module, it makes Glide prefer the ARGB_8888 decode format for bitmaps and
 * registers no extra components.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide configuration
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {}
}
