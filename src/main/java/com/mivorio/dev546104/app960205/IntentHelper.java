/*
 * Builds intents for links and starts them. openUrl lets a failure propagate to its caller, while
 * openUri turns a missing handler into false. createIntent only builds the messaging intent and
 * leaves starting it to the caller.
 */
package com.mivorio.dev546104.app960205;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links in other apps.
 */
final class IntentHelper {

    /**
     * Views the URL in another app. An intent: URL is opened as the intent it describes. Throws
     * ActivityNotFoundException when no app takes it, and IllegalArgumentException when an intent:
     * URL does not parse.
     */
    static void openUrl(Context context, String url) {
        Intent intent;
        // The prefix check is case-sensitive, so "INTENT:" is opened as an ordinary ACTION_VIEW
        // link.
        if (url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // Wrapping the checked URISyntaxException lets callers catch one unchecked type
                // for a bad link.
                throw new IllegalArgumentException(e);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // An ActivityNotFoundException from here reaches the caller.
        context.startActivity(intent);
    }

    /**
     * Views one of the app's own links; false when no app takes it.
     */
    static boolean openUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that writes a message to an sms: or smsto: address; both schemes are sent with
     * ACTION_SENDTO.
     */
    static Intent createIntent(Uri uri, String scheme) {
        // The uri becomes the intent's data unchanged, and no message text is added.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
