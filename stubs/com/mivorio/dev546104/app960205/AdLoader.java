// Stand-in for the app's ad service: it shows no ads and leaves the container untouched.
package com.mivorio.dev546104.app960205;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
