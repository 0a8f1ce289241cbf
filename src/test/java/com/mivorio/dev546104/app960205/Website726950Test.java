/*
 * Robolectric tests for Website726950, a WebView activity, driven through its shadows rather than
 * a real browser. Each test builds the activity with open, then calls the WebView's client,
 * download listener, menu or key handling directly, and checks the URL loaded last or the Intent
 * started last. Together they cover the start page and its asset, refresh and back, a page named
 * by an extra, hand-off of special links and downloads to other apps, toasts when no app takes a
 * link, and a retry dialog when the main page fails.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website726950Test {
    private static final String PAGE = "com.mivorio.dev546104.app960205.NAVIGATION_PAGE";

    private static Website726950 open(Intent intent) {
        // setup() runs the activity through create, start and resume, so the WebView has already
        // loaded its first page when the test gets it.
        return Robolectric.buildActivity(Website726950.class, intent).setup().get();
    }

    private static ShadowWebView web(Website726950 activity) {
        // Reads the activity's webView field directly; the shadow records the last loaded URL, the
        // client, the download listener and the history.
        return shadowOf(activity.webView);
    }

    @Test
    public void rootScreenOpensTheSiteWhichLoadsRefreshesAndGoesBack() throws Exception {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        // The first row of the root list must start this activity; its started Intent is replayed
        // so the launch path is the real one.
        shadowOf(root.getListView()).performItemClick(0);
        Website726950 activity = open(shadowOf(root).getNextStartedActivity());
        String start = activity.getString(R.string.Website726950_webview_content);
        assertEquals(start, web(activity).getLastLoadedUrl());
        activity.getAssets().open(start.substring("file:///android_asset/".length())).close();

        web(activity).getWebViewClient().onPageStarted(activity.webView, start, null);
        // After onPageStarted with the start URL, the view moves to about:blank, so refresh passes
        // only if it reloads the page that was started rather than the one loaded last.
        activity.webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(start, web(activity).getLastLoadedUrl());

        web(activity).pushEntryToHistory(start);
        web(activity).pushEntryToHistory("file:///android_asset/Website726950/next.html");
        // Two history entries make canGoBack true, so the back key must be consumed and turned
        // into exactly one goBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void navigationPageLoadsAnAssetUnlessItLeavesTheFolder() {
        Intent intent = new Intent().putExtra(PAGE, "/index.html");
        assertEquals("file:///android_asset/Website726950/index.html", web(open(intent)).getLastLoadedUrl());
        // A path that climbs out of the folder with /../ is refused, and the default start page
        // loads instead.
        Website726950 refused = open(new Intent().putExtra(PAGE, "/../index.html"));
        assertEquals(refused.getString(R.string.Website726950_webview_content), web(refused).getLastLoadedUrl());
    }

    @Test
    public void specialLinksAndDownloadsGoToOtherApps() {
        Website726950 activity = open(new Intent());
        WebViewClient client = web(activity).getWebViewClient();
        // Each row holds a link, the action expected and the data expected. For
        // tel:+1%20555-123-4567, the space and dashes are dropped and the plus sign is encoded,
        // giving tel:%2B15551234567.
        String[][] routes = {
                {"tel:+1%20555-123-4567", Intent.ACTION_DIAL, "tel:%2B15551234567"},
                {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms:5551234"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"mivorio://screen/1", Intent.ACTION_VIEW, "mivorio://screen/1"}};
        for (String[] route : routes) {
            assertTrue(route[0], client.shouldOverrideUrlLoading(activity.webView, route[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(route[0], route[1], started.getAction());
            assertEquals(route[2], started.getDataString());
        }
        // Ordinary https links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/"));

        web(activity).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/a.pdf", download.getDataString());
        assertEquals("application/pdf", download.getType());
    }

    @Test
    public void linksNoAppTakesShowAToast() {
        // With activity checks on, startActivity throws when nothing resolves the Intent, which
        // drives the no-app path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Website726950 activity = open(new Intent());
        WebView view = activity.webView;
        web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "tel:5551234");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "mivorio://screen/%20x");
        // The toast shows the decoded link: %20 appears as a space.
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://screen/ x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorOffersARetry() {
        Website726950 activity = open(new Intent());
        WebViewClient client = web(activity).getWebViewClient();
        String start = activity.getString(R.string.Website726950_webview_content);
        client.onPageStarted(activity.webView, start, null);
        // A failure on a sub-resource, not the page that was started, must not show a dialog.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.org/a.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A failure on the started page blanks the view and offers a retry.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", start);
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted to the main looper, so the reload from the positive button has
        // happened before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(start, web(activity).getLastLoadedUrl());
    }
}
