/*
 * Rewrites link Uris for intents, either by lower-casing their scheme or by wrapping one in a VIEW
 * intent that is written out in intent: form.
 */
package com.mivorio.dev546104.app960205;

import android.content.Intent;
import android.net.Uri;

/**
 * Turns links into the data of the intents that open them.
 */
final class UriIntentFactory {

    /**
     * The link with its scheme in lower case, as intent filters match it. The mode only groups
     * the callers' schemes; every mode converts the same way.
     */
    static Uri convert(Uri uri, int mode) {
        return uri.normalizeScheme();
    }

    // The intent: form of a link, which IntentHelper.openUrl opens as that intent.
    static Uri toIntentUri(Uri uri) {
        // toUri with URI_INTENT_SCHEME writes the intent's action and data as an "intent:" string,
        // which is then parsed back into a Uri.
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}
