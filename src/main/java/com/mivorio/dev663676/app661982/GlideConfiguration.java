package com.mivorio.dev663676.app661982;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decodes with ARGB_8888 as the preferred format for this Glide builder.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
