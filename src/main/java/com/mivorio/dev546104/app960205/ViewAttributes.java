package com.mivorio.dev546104.app960205;

/**
 * The custom views' attribute sets, as declared in res/values/attrs.xml.
 */
final class ViewAttributes {
    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
