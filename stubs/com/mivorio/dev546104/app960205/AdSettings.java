// Stand-in for the app's ad settings: only the placement names.
package com.mivorio.dev546104.app960205;

public final class AdSettings {

    public enum Placement {
        CONTENT
    }
}
