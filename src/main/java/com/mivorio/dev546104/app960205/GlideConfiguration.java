package com.mivorio.dev546104.app960205;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is set; every other builder setting is left as passed in.
     */
    @Override
    public final void a(GlideBuilder builder) {

        // Decode bitmaps as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;

    }

}
