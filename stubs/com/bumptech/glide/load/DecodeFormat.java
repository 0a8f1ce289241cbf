// Stand-in for Glide's DecodeFormat: the preferred bitmap decode format.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
