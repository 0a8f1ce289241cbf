// Stand-in for Glide's (obfuscated) module hook that applies options to a GlideBuilder; nothing calls it.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
