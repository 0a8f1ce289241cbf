/*
 * Shows web content in a WebView inside a toolbar activity, starting from an asset page named in
 * the launch intent, a saved state or a configured URL. onCreate sets up the WebView and attaches
 * two clients. ChromeClient answers database-quota and geolocation prompts. UrlClient tracks the
 * current page, drives the refresh item's expanded state, passes non-web schemes to other apps as
 * intents and shows a retry dialog when the current page fails. The activity and the clients share
 * currentUrl, pageLoading, geoCallback and geoOrigin. onPause, onResume and onPageFinished use
 * CookieSyncManager.getInstance, which needs the instance that onCreate creates first.
 */
package com.mivorio.dev546104.app960205;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website726950 extends MivorioActivity {
    /**
     * One checker is shared by every instance of the activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult accepts.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    MenuItem refreshItem;
    /**
     * Holds the last URL a page started loading, not counting about:blank. Refresh and the offline
     * dialog's Retry reload it.
     */
    private String currentUrl;
    /**
     * The string id of the app's title. -1 means not yet resolved. onCreate looks it up only in
     * that case.
     */
    int titleResId = -1;
    private int lastErrorCode = -1;
    /**
     * When false, sms and smsto links go to openExternalUri. When true, they fall through to the
     * branch that loads web URIs in the WebView and converts other URIs to intent URIs.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu expand the
     * refresh item for a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * A single flag switches zoom support, built-in zoom, overview mode and wide viewport together
     * in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending geolocation prompt while the rationale dialog or the system permission
     * request is open. onRequestPermissionsResult answers it and clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    WebView webView;

    // Calls a no-argument WebView method by name, ignoring any reflection failure.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    // Accepts an asset URL only when its decoded path has no parent-folder segments.
    private static boolean staysInAssetFolder(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item. onPageFinished collapses the
     * item again.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website726950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title id that is already set is kept.
        if (this.titleResId == -1) {
            this.titleResId = ActivityTitles.getDefaultIndex(this);
        }
        setToolbarTitle(R.string.Website726950_activity_title);
        // This must run before any CookieSyncManager.getInstance call in the lifecycle methods or
        // the WebView client.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // The WebView setting is turned on only with the flag. The prompts themselves still go
        // through ChromeClient.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and per-WebView third-party cookie control exist only from Lollipop.
        // Earlier versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // setPluginState is called only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden, so when zoomEnabled is true only pinch zoom
        // remains.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Opens the download URL with its MIME type in another app. If no activity accepts
                // it, the code falls back to opening the plain URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website726950.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Website726950.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The value is null when the intent has no such extra, so the check below tests for
            // null before using it.
            page = intent.getStringExtra("com.mivorio.dev546104.app960205.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && staysInAssetFolder("file:///android_asset/Website726950" + page)) {
            this.webView.loadUrl("file:///android_asset/Website726950" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website726950_webview_content));
        }
        // The ad is loaded here and again in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so that page start and finish can expand and collapse it.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the activity only when there is no
        // history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Loading currentUrl instead of calling reload() means that after an error, when the
        // WebView shows about:blank, refresh retries the failed page. reload() is used only while
        // no page has started yet.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused before cookie syncing stops. onResume reverses both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    // Location is granted only when results exist and every requested permission was granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result with no pending prompt, goes to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allow = false;
        int length = grantResults.length;
        int i = 0;
        while (i < length) {
            // The first entry that is not PERMISSION_GRANTED denies the prompt at once.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                i++;
            } else {
                // allow is still false at this point, so the prompt is denied and the pending
                // fields are cleared.
                this.geoCallback.invoke(this.geoOrigin, allow, false);
                this.geoCallback = null;
                this.geoOrigin = null;
                return;
            }
        }
        // This is reached only when every entry was granted. An empty array still gives false.
        // Example: [GRANTED, GRANTED] allows; [] denies.
        allow = length > 0;
        this.geoCallback.invoke(this.geoOrigin, allow, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is read back by restoreState in onCreate, unless an asset page is
        // requested.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles web storage quota requests and geolocation prompts for the WebView.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String requestUrl, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size and does not use the current quota. Example:
            // an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off, the prompt falls through to an immediate denial. In every invoke
            // here the false third argument means the decision is not remembered.
            if (Website726950.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website726950.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website726950.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The prompt is stored before asking, so the dialog or onRequestPermissionsResult
                // can answer it later.
                Website726950.this.geoCallback = callback;
                Website726950.this.geoOrigin = origin;
                // If the system advises a rationale for either permission, a dialog explains
                // first. Otherwise the system request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website726950.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website726950.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Website726950.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // BUTTON_NEGATIVE denies without asking the system. BUTTON_POSITIVE
                            // starts the request that onRequestPermissionsResult answers.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website726950.this.geoCallback.invoke(Website726950.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website726950.this, Website726950.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button, for example with Back, denies the
                    // prompt just as Cancel does.
                    new AlertDialog.Builder(Website726950.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Website726950.this.geoCallback.invoke(Website726950.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website726950.this, Website726950.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes link navigation and tracks page progress. lastUrl remembers the last URL that was
     * handed off or allowed, so an about:blank navigation can replay it.
     */
    private final class UrlClient extends WebViewClient {
        String lastUrl;

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only an error whose URL equals currentUrl shows the dialog, so failures of other
            // resources on the page are ignored. The page is replaced by about:blank before the
            // dialog appears.
            if (Website726950.this.currentUrl != null && Website726950.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                AlertDialog.Builder builder = new AlertDialog.Builder(Website726950.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (Website726950.this.currentUrl != null) {
                            // Retry reloads currentUrl, which onPageStarted never sets to
                            // about:blank.
                            view.loadUrl(Website726950.this.currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        private UrlClient() {
            this.lastUrl = "";
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Website726950.this.pageLoading = false;
            if (Website726950.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Website726950.this.refreshItem);
            }
            // Cookies are synced after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing the history after the blank placeholder makes canGoBack false, so the
                // next Back leaves the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the page that failed.
            if (!url.equals("about:blank")) {
                Website726950.this.currentUrl = url;
            }
            // Expands the refresh item for the new load. onPageFinished reverses this.
            Website726950.this.pageLoading = true;
            Website726950.this.updateRefreshItem();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload, for API 24 and later, passes its Uri to the same handler as the
            // string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed here, so the WebView loads nothing and lastUrl takes
            // that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        // Hands special schemes to other apps; returns false only when the WebView should load the URL itself.
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecker.isAppUri(uri)) {
                // IntentHelper.openUri reports failure by returning false, and a toast then names
                // the URI.
                if (!IntentHelper.openUri(Website726950.this, uri)) {
                    Toast.makeText(Website726950.this.getApplicationContext(), Website726950.this.getString(R.string.failed_to_open_url, UriChecker.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized and converted before the dialer is opened. A failure
                // shows the dialer toast.
                startIntent(Intent.ACTION_DIAL, UriIntentFactory.convert(UriChecker.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // This sms and smsto branch runs only when externalHandling is false.
                if (!Website726950.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openExternalUri(UriIntentFactory.convert(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, UriIntentFactory.convert(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, UriIntentFactory.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, UriIntentFactory.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, UriIntentFactory.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // In this mode, URIs that UriChecker.isWebUri accepts load in the WebView, and
                // other URIs are converted to an intent URI and opened through
                // IntentHelper.openUrl.
                if (Website726950.this.externalHandling) {
                    String newUrl = null;
                    Uri intentUri = null;
                    try {
                        if (UriChecker.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        intentUri = UriIntentFactory.toIntentUri(uri);
                        newUrl = intentUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website726950.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = newUrl;
                        return true;
                    } catch (Exception e) {
                        // Any exception ends in a toast. If the intent URI was already built,
                        // lastUrl takes that URI; otherwise it takes the original URL.
                        if (UriChecker.isWebUri(uri)) {
                            Toast.makeText(Website726950.this.getApplicationContext(), Website726950.this.getString(R.string.failed_to_open_url, UriChecker.shorten(UriChecker.describe(uri))), Toast.LENGTH_SHORT).show();
                        } else if (intentUri != null) {
                            Toast.makeText(Website726950.this.getApplicationContext(), Website726950.this.getString(R.string.failed_to_open_url, UriChecker.describe(intentUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = newUrl;
                            return true;
                        } else {
                            Toast.makeText(Website726950.this.getApplicationContext(), Website726950.this.getString(R.string.failed_to_open_url, UriChecker.describe(uri)), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // An about:blank navigation replays lastUrl. A URL with one of the listed
                    // schemes goes through handleUrl again, and any other URL is loaded directly.
                    // Example: a lastUrl with the tel scheme opens the dialer again, while an
                    // https lastUrl reloads in the WebView.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        uri = Uri.parse(this.lastUrl);
                        boolean handleIt = false;
                        if (uri != null) {
                            String lastScheme = uri.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                handleIt = true;
                            } else {
                                handleIt = false;
                            }
                        }
                        if (handleIt) {
                            handleUrl(view, uri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // An ordinary URL is remembered and then loaded by the WebView itself.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is set before the attempt, so it records the URI even when no app opens it.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Website726950.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website726950.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean startIntent(String action, Uri uri, int toast) {
            // As in openExternalUri, lastUrl is updated first. A toast value of 0 means no message
            // is shown on failure.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website726950.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any exception, not only a missing activity, leads to the toast and a false
                // result.
                if (toast != 0) {
                    Toast.makeText(Website726950.this.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This is the older error callback, which receives the failing URL as a string.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On newer APIs the URL comes from the request, so the same currentUrl comparison
            // filters out errors from other resources.
            showOfflineDialog(view, request.getUrl().toString());
        }
    }
}
