/*
 * Classifies links by their scheme and prepares link text and phone links for display in messages.
 */
package com.mivorio.dev546104.app960205;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of links apart and words them for messages.
 */
final class UriChecker {
    private static final int SHORT_LENGTH = 40;

    // The app's own links use the mivorio: scheme.
    static boolean isAppUri(Uri uri) {
        // This check is case-sensitive, unlike the web check below, so a scheme written "MIVORIO"
        // does not count as the app's own.
        return "mivorio".equals(uri.getScheme());
    }

    // Web links stay in the WebView.
    static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    // The link as a reader sees it, with its %-escapes decoded.
    static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    // Text longer than SHORT_LENGTH is cut and ends with an ellipsis.
    static String shorten(String text) {
        // With SHORT_LENGTH 40, a 41-character text keeps its first 39 characters plus the
        // ellipsis, 40 in all. Texts of 40 or fewer characters come back unchanged.
        return text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH - 1) + "\u2026";
    }

    // A tel: link holding only the number's dialable characters.
    static Uri normalize(Uri uri) {
        // stripSeparators keeps the dialable characters and drops separators, so "tel:12-34"
        // becomes "tel:1234".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
