package com.mivorio.dev546104.app960205;

/**
 * The custom views' attribute sets, as declared in res/values/attrs.xml.
 */
final class Attrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
