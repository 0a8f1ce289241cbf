/*
 * Glide module that changes only the bitmap decode format and leaves the rest of Glide's setup at
 * its defaults.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Decode bitmaps as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }

    /**
     * Left empty, so Glide's default components stay registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
