/*
 * Runs the app's web pages from app.example in one WebView inside a pull-to-refresh layout, and
 * can swap that layout for native screens mounted in nativeHost. onCreate wires the views and
 * configures the WebView through setupWebView. On a fresh start it loads the URL taken from the
 * launching intent and opens the home address natively on top. Page callbacks, timed posts and the
 * renderer-loss handler all lead into revealPage and dismissSplash, so whichever fires first
 * clears the splash and any hidden page body. The flags failed, atTop and sawOffline are written
 * by the WebView clients, the page bridge and the network callback, and are read when deciding
 * whether to refresh, show the offline view or reload.
 */
package ru.wellerex.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import ru.wellerex.app.geo.GeoOnboardingActivity;
import ru.wellerex.app.geo.GeoSync;
import ru.wellerex.app.nativeui.NativeActions;
import ru.wellerex.app.nativeui.NativeData;
import ru.wellerex.app.nativeui.NativeHost;
import ru.wellerex.app.nativeui.NativeSnapshot;

public class MainActivity extends ComponentActivity {

    /**
     * Base address for the start URL, for bridge "navigate" paths and for the update check's
     * version file and fallback download link.
     */
    private static final String HOME = "https://app.example/";
    private static final String TAG = "Wellerex";

    private WebView web;
    private ProgressBar progress;
    private SwipeRefreshLayout swipe;
    private View offline;
    private View splash;
    private ViewGroup nativeHost;
    private boolean showingNative;
    private boolean webFromNative;
    /**
     * Screen name last passed to showNative; it starts as "pay" until a native screen is mounted.
     */
    private String nativeScreen = "pay";

    /**
     * Pending file-chooser callback from the page. onShowFileChooser answers any earlier one with
     * null before storing a new one, and the launcher result clears it after delivering, so each
     * callback is answered once.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. parseResult yields null when the picker is cancelled, which
     * tells the page no file was chosen.
     */
    private final ActivityResultLauncher<Intent> fileChooser =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (fileCallback == null) return;
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData());
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            });

    /**
     * Set only by showOffline and cleared whenever a new load begins. While it is set,
     * onProgressChanged leaves the progress bar alone and onPageFinished keeps the offline view
     * up.
     */
    private boolean failed;
    /**
     * Whether the page last reported being scrolled to the top. It starts true and is reset on
     * each page start, and the pull-to-refresh checks read it.
     */
    private boolean atTop = true;
    private boolean splashGone;

    /**
     * Counts WebView replacements after renderer loss, and caps them in replaceWebView.
     */
    private int rendererRestarts;

    /**
     * startedAt and reportedVisible make reportVisible send the first-visible timing once per
     * activity instance.
     */
    private long startedAt;
    private boolean reportedVisible;

    /**
     * Kept as fields so the same Runnable instances can later be passed to removeCallbacks.
     */
    private final Runnable splashTimeout = this::dismissSplash;
    private final Runnable blankWatch = this::recoverBlank;
    /**
     * Limits recoverBlank to a single software-rendered reload.
     */
    private boolean softwareRetried;

    /**
     * Lets the service-worker cleanup run only once per activity instance.
     */
    private boolean swPurged;
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * True when the last known network state had no internet, so only a real reconnect triggers a
     * reload.
     */
    private boolean sawOffline;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded first so the first_visible_ms metric also covers layout inflation and WebView
        // setup.
        startedAt = SystemClock.elapsedRealtime();
        // Content draws edge to edge; the listener below then pads the root by the system bar,
        // cutout and keyboard insets, and returning CONSUMED keeps child views from applying them
        // a second time.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        progress = findViewById(R.id.progress);
        swipe = findViewById(R.id.swipe);
        offline = findViewById(R.id.offline);
        splash = findViewById(R.id.splash);
        nativeHost = findViewById(R.id.nativeHost);
        findViewById(R.id.retry).setOnClickListener(v -> reload());

        web = findViewById(R.id.web);
        setupWebView(web);
        logWebViewPackage();

        // After recreation the WebView rebuilds its history from the bundle written in
        // onSaveInstanceState. The splash is skipped and no start load, native screen or timers
        // are set up on this path.
        if (savedInstanceState != null) {
            splashGone = true;
            splash.setVisibility(View.GONE);
            web.restoreState(savedInstanceState);
        } else {
            View splashContent = findViewById(R.id.splashContent);
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.splash_in);
            splashContent.startAnimation(fade);
            // Runs before the first load, so the page starts against the cleared cache and
            // storage.
            purgeStaleWebData();
            web.onResume();
            nativeHost.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
            // startUrl uses the intent's data only when stayInside accepts it, otherwise HOME.
            String target = startUrl(getIntent());
            // Posting defers the load to a later turn of the main thread, after onCreate has
            // finished.
            web.post(() -> web.loadUrl(target));
            // The home address opens as a native screen, with the WebView loading behind it.
            if (isHome(target)) showNative(nativeScreenFor(target));
            // Fallback timers in milliseconds: the splash goes after 1.2 s even without page
            // callbacks, the body is forced visible at 0.4 s and 1.6 s, and the blank-page check
            // runs at 3.5 s.
            splash.postDelayed(splashTimeout, 1200);
            web.postDelayed(this::revealPage, 400);
            web.postDelayed(this::revealPage, 1600);
            web.postDelayed(blankWatch, 3500);
        }

        // The network watcher and update check run on both fresh and restored starts.
        watchNetwork();
        checkUpdate();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a WellerexApp token to the default user agent, so every request from this
        // WebView carries it.
        s.setUserAgentString(s.getUserAgentString() + " WellerexApp/2.9");
        // Turns automatic darkening off: on API 33 and up through algorithmic darkening, on API 29
        // to 32 through force dark, and below 29 nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        // Safe Browsing is switched on only when the installed WebView implementation supports the
        // toggle.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(s, true);
        }

        w.setBackgroundColor(Color.WHITE);
        w.setNestedScrollingEnabled(true);
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // First-party cookies are accepted while third-party cookies are refused for this WebView.
        cm.setAcceptThirdPartyCookies(w, false);

        installEarlyScript(w);
        installBridge(w);

        swipe.setColorSchemeColors(0xFF0F0F0F);
        swipe.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // Returning true here tells the layout the child can still scroll up, so the pull gesture
        // is allowed only when both the WebView and the page's own report say the page is at the
        // top.
        swipe.setOnChildScrollUpCallback((parent, child) -> w.canScrollVertically(-1) || !atTop);
        swipe.setDistanceToTriggerSync(120);
        // The same check is repeated when refresh fires, because the page may have scrolled during
        // the gesture; in that case the spinner is stopped and nothing reloads.
        swipe.setOnRefreshListener(() -> {
            if (w.canScrollVertically(-1) || !atTop) {
                swipe.setRefreshing(false);
                return;
            }
            failed = false;
            w.reload();
        });

        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                if (stayInside(u)) return false;
                openOutside(u);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Clears state left by the previous page and forces the body visible as early as
                // possible.
                failed = false;
                atTop = true;
                progress.setVisibility(View.VISIBLE);
                revealPage();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                revealPage();
                dismissSplash();
                reportVisible();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // Ends the refresh spinner. The script evaluated next treats a scroll offset under
                // 2 pixels as the top, reports through WellerexNative or the WellerexScroll
                // fallback, and adds its listener only once per page through a window flag.
                swipe.setRefreshing(false);
                // Reports to the app whether the page is scrolled to the top
                view.evaluateJavascript(
                        "(function(){var y=function(){return Math.max(window.scrollY||0,document.documentElement.scrollTop||0,document.body.scrollTop||0)};"
                        + "var r=function(){var top=y()<2;"
                        + "try{if(window.WellerexNative)WellerexNative.postMessage(JSON.stringify({type:'scroll',top:top}))}catch(e){}"
                        + "try{if(window.WellerexScroll)WellerexScroll.top(top)}catch(e){}};"
                        + "r();if(!window.__wellerexScroll){window.__wellerexScroll=1;"
                        + "addEventListener('scroll',r,{passive:true,capture:true});}})()", null);
                // If a main-frame error already called showOffline, the offline view stays up.
                if (!failed) offline.setVisibility(View.GONE);
                revealPage();
                dismissSplash();
                // Only the first finished page in this activity runs the cleanup; see
                // clearStuckServiceWorker.
                clearStuckServiceWorker(view);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.e(TAG, "Render process gone, crash=" + detail.didCrash());
                WellerexMetrics.event("webview_render_gone", "{\"crash\":" + detail.didCrash() + "}");
                String url = null;
                // Any failure while reading the URL leaves it null, and replaceWebView then falls
                // back to the start URL.
                try { url = view.getUrl(); } catch (Exception ignored) {}
                replaceWebView(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as images or scripts are ignored; only the main
                // document can trigger the offline view.
                if (!request.isForMainFrame()) return;
                Log.e(TAG, "Main frame error " + error.getErrorCode() + " " + request.getUrl());
                // Waits 500 ms before deciding. If the page drew any content by then, it is kept
                // and the error is dropped; otherwise the offline view is shown.
                view.postDelayed(() -> {
                    if (view.getContentHeight() > 0) {
                        failed = false;
                        offline.setVisibility(View.GONE);
                        dismissSplash();
                    } else {
                        showOffline();
                    }
                }, 500);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    Log.e(TAG, "HTTP " + errorResponse.getStatusCode() + " " + request.getUrl());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "SSL " + error);
                // After logging, the decision goes to the base WebViewClient, whose default
                // cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                if (!failed) progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
                // From 20 percent on, a partly loaded page is forced visible and replaces the
                // splash.
                if (p >= 20) {
                    revealPage();
                    dismissSplash();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("WellerexJS", message.message() + " @" + message.sourceId() + ":" + message.lineNumber());
                // Returning true marks the console message handled, so it is logged only under the
                // WellerexJS tag.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // If the chooser intent cannot be launched, the callback is dropped and false
                    // tells the WebView no chooser was shown.
                    fileChooser.launch(params.createIntent());
                    return true;
                } catch (Exception e) {
                    fileCallback = null;
                    return false;
                }
            }
        });

        // Downloads are handed to another app by URL; the user agent, disposition, MIME type and
        // length are not used.
        w.setDownloadListener((url, ua, cd, mime, len) -> openOutside(Uri.parse(url)));
    }

    /**
     * Logs which WebView provider package and version is in use; any failure is logged as unknown.
     */
    private void logWebViewPackage() {
        try {
            PackageInfo p = WebView.getCurrentWebViewPackage();
            Log.i(TAG, "WebView: " + (p == null ? "none" : p.packageName + " " + p.versionName));
        } catch (Exception e) {
            Log.i(TAG, "WebView: unknown");
        }
    }

    // Recreates the WebView after its renderer died, at most twice
    private void replaceWebView(String url) {
        // Dismissed first so no path here, including the give-up path, leaves the splash on
        // screen.
        dismissSplash();
        if (isFinishing()) return;
        if (web != null) {
            web.removeCallbacks(blankWatch);
            // The dead view is detached before destroy so the refresh layout can take the new one
            // as its child.
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        // rendererRestarts is not reset anywhere in this activity, so a third renderer loss in the
        // same instance shows the offline view instead, with the dead WebView gone.
        if (rendererRestarts >= 2) {
            web = null;
            showOffline();
            return;
        }
        rendererRestarts++;
        // Reopens the URL that was showing, unless it was missing or about:blank, in which case
        // the start URL from the intent is used.
        String target = url != null && !"about:blank".equals(url) ? url : startUrl(getIntent());
        web = new WebView(this);
        // Reuses the layout id so later findViewById lookups resolve to the new view.
        web.setId(R.id.web);
        swipe.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new view uses software rendering from the start.
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setupWebView(web);
        web.onResume();
        web.post(() -> web.loadUrl(target));
    }

    /**
     * Sends the elapsed time once per instance. For example, startedAt at 10,000 ms of uptime and
     * the first commit at 11,250 ms send {"ms":1250}.
     */
    private void reportVisible() {
        if (reportedVisible || startedAt == 0) return;
        reportedVisible = true;
        long ms = SystemClock.elapsedRealtime() - startedAt;
        WellerexMetrics.event("first_visible_ms", "{\"ms\":" + ms + "}");
    }

    /**
     * Registers a script that runs before any page script on app.example origins. It sets
     * window.__wellerexApp and inserts the same opacity style as revealPage. When the feature is
     * missing, only revealPage's later calls do that work.
     */
    private void installEarlyScript(WebView w) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        WebViewCompat.addDocumentStartJavaScript(w,
                "window.__wellerexApp={version:'2.9.0'};(function(){try{var s=document.getElementById('wellerex-show');"
                + "if(!s){s=document.createElement('style');s.id='wellerex-show';"
                + "s.textContent='html.fl body{opacity:1!important}';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "document.documentElement.classList.remove('fl');}catch(e){}})();",
                new HashSet<>(Arrays.asList("https://app.example", "https://*.app.example")));
    }

    private void installBridge(WebView w) {
        // Only https pages on app.example and its subdomains can use WellerexNative.
        Set<String> origins = new HashSet<>(Arrays.asList("https://app.example", "https://*.app.example"));
        // With message listener support, messages from subframes or without data are dropped and
        // the rest are posted so handleBridge runs on the UI thread's queue. Without it, only the
        // scroll interface is installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(w, "WellerexNative", origins,
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        if (!isMainFrame || message.getData() == null) return;
                        view.post(() -> handleBridge(message.getData(), replyProxy));
                    });
        } else {
            w.addJavascriptInterface(new ScrollBridge(), "WellerexScroll");
        }
    }

    private void handleBridge(String raw, JavaScriptReplyProxy reply) {
        try {
            JSONObject o = new JSONObject(raw);
            String type = o.optString("type");
            if ("scroll".equals(type)) {
                // A message without "top" counts as being at the top.
                atTop = o.optBoolean("top", true);
                return;
            }
            if ("cardsChanged".equals(type)) {
                GeoSync.request(this, true);
                return;
            }
            if ("navigate".equals(type)) {
                String path = o.optString("screen");
                showWeb(HOME + (path == null || path.isEmpty() ? "" : path));
                return;
            }
            if (!"geo".equals(type)) return;
            String action = o.optString("action");
            if ("enable".equals(action)) {
                startActivity(new Intent(this, GeoOnboardingActivity.class));
            } else if ("disable".equals(action)) {
                GeoSync.disable(this);
            } else if ("status".equals(action) && reply != null) {
                reply.postMessage(GeoSync.statusJson(this));
            } else if ("primary".equals(action)) {
                GeoSync.setPrimary(this, o.optString("categoryId"), o.optString("cardId"));
            }
        } catch (Exception ignored) { }
    }

    // Forces the page body visible in case the page left it hidden
    private void revealPage() {
        if (web == null) return;
        // The style is found by its id, so repeated calls add it only once. It makes the body
        // opaque while the root element has class fl, and the script then removes that class.
        web.evaluateJavascript(
                "(function(){try{var s=document.getElementById('wellerex-show');"
                + "if(!s){s=document.createElement('style');s.id='wellerex-show';"
                + "s.textContent='html.fl body{opacity:1!important}';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "document.documentElement.classList.remove('fl');}catch(e){}})()", null);
    }

    // Once per activity, unregisters all service workers and reloads if any existed
    private void clearStuckServiceWorker(WebView view) {
        // The flag is set before the script runs, so the reload it triggers fires onPageFinished
        // again without repeating the cleanup. The reload happens only when at least one
        // registration existed and after every unregister has resolved.
        if (swPurged) return;
        swPurged = true;
        view.evaluateJavascript(
                "(function(){try{if(!navigator.serviceWorker)return;"
                + "navigator.serviceWorker.getRegistrations().then(function(rs){"
                + "if(!rs||!rs.length)return;"
                + "Promise.all(rs.map(function(r){return r.unregister()}))"
                + ".then(function(){location.reload()})})}catch(e){}})()", null);
    }

    // Clears cached web data once; the stored marker skips it on later starts
    private void purgeStaleWebData() {
        SharedPreferences p = getSharedPreferences("wellerex", MODE_PRIVATE);
        // A missing key reads as 0, so the first start clears; writing 20 makes every later start
        // return here.
        if (p.getInt("purged_at", 0) >= 20) return;
        // Passing true also removes cached files on disk, not only the in-memory cache.
        web.clearCache(true);
        WebStorage.getInstance().deleteAllData();
        p.edit().putInt("purged_at", 20).apply();
    }

    // Reloads once with software rendering if the page still looks blank
    private void recoverBlank() {
        revealPage();
        dismissSplash();
        // Runs at most once, and never after the WebView was dropped, while finishing, or when the
        // offline view is already showing.
        if (softwareRetried || web == null || isFinishing()) return;
        if (offline.getVisibility() == View.VISIBLE) return;
        // The page counts as loaded only with progress at 50 or more and content height over 40.
        // For example progress 100 with height 0 still triggers the reload.
        if (web.getProgress() >= 50 && web.getContentHeight() > 40) return;
        softwareRetried = true;
        WellerexMetrics.event("blank_screen_recovered", null);
        String url = web.getUrl();
        if (url == null || "about:blank".equals(url)) url = startUrl(getIntent());
        // Switches this view to software rendering before reloading the current or start URL.
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        web.setBackgroundColor(Color.WHITE);
        failed = false;
        web.loadUrl(url);
    }

    /**
     * Safe to call repeatedly: it cancels the pending timeout and any running animations, then
     * hides the splash at zero alpha.
     */
    private void dismissSplash() {
        if (splash == null) return;
        splashGone = true;
        splash.removeCallbacks(splashTimeout);
        splash.animate().cancel();
        splash.clearAnimation();
        View content = findViewById(R.id.splashContent);
        if (content != null) content.clearAnimation();
        splash.setAlpha(0f);
        splash.setVisibility(View.GONE);
    }

    // Offers a download when the published version code is newer than this build
    private void checkUpdate() {
        // Runs on its own thread because Android rejects network calls on the main thread. Each
        // connect and read may take up to 4 seconds.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                URL url = new URL(HOME + "app-version.json");
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                // Any status other than 200, and any exception below, ends the check silently; the
                // finally block still disconnects.
                if (c.getResponseCode() != 200) return;
                InputStream in = c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[2048];
                int n;
                while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
                JSONObject data = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                int remote = data.optInt("versionCode");
                // A missing versionCode reads as 0. Only values above 20 offer the download, so 21
                // shows the dialog and 20 does not.
                if (remote <= 20) return;
                String apkUrl = data.optString("url", HOME + "api/app.apk");
                // The dialog is built on the UI thread, and only if the activity is still alive
                // when the request finishes.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        new AlertDialog.Builder(this)
                                .setTitle("Доступна новая версия")
                                .setMessage("Можно установить обновление Wellerex поверх текущего.")
                                .setPositiveButton("Скачать", (d, w) -> openOutside(Uri.parse(apkUrl)))
                                .setNegativeButton("Позже", null)
                                .show();
                    } catch (Exception ignored) { }
                });
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    // Reloads the page when the network comes back after being lost
    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        NetworkCapabilities caps = null;
        Network active = cm.getActiveNetwork();
        if (active != null) caps = cm.getNetworkCapabilities(active);
        // With no active network, or one without internet capability, the activity counts as
        // offline at start. A launch in airplane mode then reloads on the first onAvailable.
        sawOffline = caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Networks that appear while already online are ignored. The callback does not run
                // on the main thread, so the view work is posted to it.
                if (!sawOffline) return;
                sawOffline = false;
                if (web == null) return;
                web.post(() -> {
                    offline.setVisibility(View.GONE);
                    web.reload();
                });
            }

            @Override
            public void onLost(Network network) {
                sawOffline = true;
            }
        };
        // Only networks with internet capability are reported; the callback is unregistered in
        // onDestroy.
        cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netCallback);
    }

    /**
     * Backs the retry button. With no URL or about:blank, a plain reload would reload nothing, so
     * the start URL is loaded instead.
     */
    private void reload() {
        failed = false;
        offline.setVisibility(View.GONE);
        if (web == null) return;
        String url = web.getUrl();
        if (url == null || url.equals("about:blank")) web.loadUrl(startUrl(getIntent()));
        else web.reload();
    }

    private void showOffline() {
        // Setting failed keeps later progress callbacks from showing the bar again until a new
        // load clears it.
        failed = true;
        progress.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        dismissSplash();
        offline.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the URI to whichever app handles ACTION_VIEW; if the system throws, for example when
     * no app can open it, the URI is dropped.
     */
    private void openOutside(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) { }
    }

    /**
     * A null intent, missing data or an outside link all give HOME.
     */
    private static String startUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && stayInside(data)) return data.toString();
        return HOME;
    }

    /**
     * A URI without a scheme counts as inside. Otherwise it must be http or https with host
     * app.example or a subdomain. For example evilapp.example fails the ".app.example" suffix
     * test, and app.example.com fails both tests.
     */
    private static boolean stayInside(Uri u) {
        String scheme = u.getScheme();
        if (scheme == null) return true;
        if (!scheme.equals("https") && !scheme.equals("http")) return false;
        String host = u.getHost();
        return host != null && (host.equals("app.example") || host.endsWith(".app.example"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later startUrl(getIntent()) calls use the newest link. Outside links and
        // intents without data leave the current screen unchanged.
        setIntent(intent);
        Uri data = intent.getData();
        if (data != null && stayInside(data) && web != null) {
            failed = false;
            offline.setVisibility(View.GONE);
            showWeb(data.toString());
        }
    }

    /**
     * Loads the stored snapshot for the screen, mounts it into nativeHost, and routes the screen's
     * link and screen requests back through the callbacks below.
     */
    private void showNative(String screen) {
        nativeScreen = screen;
        showingNative = true;
        swipe.setVisibility(View.GONE);
        nativeHost.setVisibility(View.VISIBLE);
        dismissSplash();
        NativeSnapshot snapshot = NativeData.load(this, screen);
        NativeHost.mount(nativeHost, screen, snapshot, new NativeActions() {
            @Override
            public void openWeb(String url) {
                // Inside links go native unless under /admin or a pay page. Other inside links
                // load in the WebView, and outside ones go to another app.
                if (stayInside(Uri.parse(url)) && wantsNative(url)) {
                    showNative(nativeScreenFor(url));
                } else if (stayInside(Uri.parse(url))) {
                    showWeb(url);
                } else {
                    openOutside(Uri.parse(url));
                }
            }

            @Override
            public void openScreen(String next) {
                // "geo" opens the onboarding activity; any other name remounts nativeHost with
                // that screen.
                if ("geo".equals(next)) {
                    startActivity(new Intent(MainActivity.this, GeoOnboardingActivity.class));
                } else {
                    showNative(next);
                }
            }
        });
    }

    /**
     * Switches from the native host to the WebView, and loads only when the URL differs from the
     * current one, so returning to the same page keeps its state. If the WebView was dropped, only
     * the views switch.
     */
    private void showWeb(String url) {
        webFromNative = true;
        showingNative = false;
        nativeHost.setVisibility(View.GONE);
        swipe.setVisibility(View.VISIBLE);
        failed = false;
        offline.setVisibility(View.GONE);
        if (web == null) return;
        String current = web.getUrl();
        if (current == null || !current.equals(url)) web.loadUrl(url);
    }

    /**
     * For example /admin/users and /pay/7 give false, while /cards and a URL without a path give
     * true.
     */
    private boolean wantsNative(String url) {
        String path = Uri.parse(url).getPath();
        // Paths under /admin and the pay pages always stay in the WebView.
        return path == null || !(path.startsWith("/admin") || isPay(url));
    }

    /**
     * Checks run in order and the first match wins, so /advisor/cards is tested before /advisor.
     * For example /cards/42 gives "card:42", /cards/abc matches no rule and gives "home", and the
     * root or /app gives "pay" only when cards are saved.
     */
    private String nativeScreenFor(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || path.isEmpty() || path.equals("/") || path.equals("/app")) {
            return NativeData.hasCards(this) ? "pay" : "home";
        }
        if (path.equals("/search") || path.startsWith("/search/")) return "search";
        if (path.equals("/cards/new")) return "cardNew";
        if (path.matches("/cards/\\d+")) return "card:" + path.substring("/cards/".length());
        if (path.equals("/cards") || path.equals("/cards/")) return "cards";
        if (path.equals("/purchase") || path.startsWith("/purchase/")) return "purchase";
        if (path.equals("/history") || path.startsWith("/history/")) return "history";
        if (path.equals("/profile") || path.equals("/settings") || path.startsWith("/settings/")) return "profile";
        if (path.startsWith("/how-it-works")) return "how";
        if (path.startsWith("/advisor/cards")) return "advisorCards";
        if (path.startsWith("/advisor")) return "advisor";
        if (path.startsWith("/security")) return "security";
        if (path.startsWith("/faq")) return "faq";
        if (path.startsWith("/login")) return "login";
        if (path.startsWith("/welcome")) return "welcome";
        if (path.startsWith("/offer") || path.startsWith("/privacy") || path.startsWith("/consent") || path.startsWith("/ads-consent")) return "legal";
        return "home";
    }

    /**
     * Only an empty path or "/" counts as home; the query is ignored and /app does not count.
     */
    private static boolean isHome(String url) {
        String path = Uri.parse(url).getPath();
        return path == null || path.isEmpty() || path.equals("/");
    }

    /**
     * Matches /pay exactly or anything under /pay/, but not /payments.
     */
    private static boolean isPay(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && (path.equals("/pay") || path.startsWith("/pay/"));
    }

    /**
     * Uses the same path rule as the search case in nativeScreenFor.
     */
    private static boolean isSearch(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && (path.equals("/search") || path.startsWith("/search/"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        // Flushes cookies so the session is written to storage when the activity leaves the
        // foreground.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback and cancels the pending blank check before destroying
        // the WebView, so neither can run against a destroyed view.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && netCallback != null) {
            try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignored) { }
            netCallback = null;
        }
        if (web != null) {
            web.removeCallbacks(blankWatch);
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle that onCreate restores on recreation.
        if (web != null) web.saveState(outState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // While the offline view is up, back leaves the activity instead of stepping through
        // WebView history.
        if (offline.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    // Fallback scroll reporting for WebViews without message listener support
    private final class ScrollBridge {
        /**
         * JavaScript interface methods run on a WebView background thread, so the flag is written
         * on the UI thread through a post.
         */
        @JavascriptInterface
        public void top(boolean value) {
            if (web == null) return;
            web.post(() -> atTop = value);
        }
    }
}
