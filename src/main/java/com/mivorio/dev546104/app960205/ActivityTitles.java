/*
 * Reads the app label's resource id from the application info, and resolves a string resource id
 * to text through a context.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;

/**
 * The title the app goes by, as its label's string resource.
 */
final class ActivityTitles {

    // The id of the app label's string, never -1.
    static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int resId) {
        return context.getString(resId);
    }
}
