// Stand-in for Glide's GlideBuilder: only the decode-format field (obfuscated name g); it does nothing.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
