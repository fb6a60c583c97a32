/*
 * Hosts the app's bundled web pages in a full-screen WebView that sits inside a frame set as the
 * activity's content view. onCreate sets up the settings, clients and window flags, then restores
 * saved WebView state or loads the asset index page. AssetWebViewClient answers asset-host
 * requests from the www asset directory, gives not-found for every other http(s) request, and
 * sorts navigations into in-place loads, browser hand-offs or blocks. PermissionChromeClient and
 * onRequestPermissionsResult share pendingPermission to pass a page's camera request through the
 * runtime prompt. A renderer crash sets rendererCrashed and recreates the activity, which changes
 * how state saving and back navigation behave.
 */
package teltarix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.oneimpossiblethingatatime.teltarix.R;

import app.assets.AssetLoader;
import app.assets.AssetPathHandler;
import app.config.AssetLoaderEntry;
import app.util.ResponseFactory;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import app.window.BackCallbackHelper;
import app.window.ExitResultCallback;
import app.window.InsetsPaddingListener;
import app.window.BackInvokeHandler;
import app.window.ConsumeLongClickListener;
import app.window.DrawReadyListener;
import app.window.EdgeToEdgeHelper;
import app.window.CutoutModeHelper;

public final class MainActivity extends Activity {
    public FrameLayout container;
    public WebView webView;
    /**
     * Holds the list of path handlers that shouldInterceptRequest reads back through its value
     * field and casts, so it must keep being built from an ArrayList of AssetPathHandler.
     */
    public AssetLoader assetLoader;
    /**
     * Set only on Tiramisu and later, so onDestroy can unregister the same instance from the
     * dispatcher.
     */
    public BackInvokeHandler backCallback;
    /**
     * Set on every page finish and never cleared in this class.
     */
    public boolean pageLoaded;
    /**
     * Once set, this instance skips saving WebView state and treats back as leaving the app.
     */
    public boolean rendererCrashed;
    /**
     * The page's camera request that is waiting on the runtime prompt, or null when none is
     * waiting.
     */
    public PermissionRequest pendingPermission;

    // How a navigation request is handled.
    private enum Verdict {
        /**
         * Loaded in place by this WebView.
         */
        LOCAL_CATALOG,
        /**
         * Handed to a browser app, and only after a user gesture.
         */
        EXTERNAL_URL,
        /**
         * Neither loaded nor handed off; this is also the default when parsing or any check fails.
         */
        BLOCKED
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<AssetLoaderEntry> handlerEntries = new ArrayList<>();
        // The activity is wrapped twice here; shouldInterceptRequest later unwraps these layers
        // through value fields and casts to reach the activity's AssetManager, so the nesting
        // depth and the cast chain must change together.
        AssetLoader assetsHandler = new AssetLoader(new AssetLoader(this));
        handlerEntries.add(new AssetLoaderEntry(assetsHandler));
        List<AssetPathHandler> pathHandlers = new ArrayList<>();
        for (AssetLoaderEntry entry : handlerEntries) {
            pathHandlers.add(new AssetPathHandler(entry.handler));
        }
        // Stores the handler list, which holds one entry.
        assetLoader = new AssetLoader(pathHandlers);

        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.shell_background));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Long presses are consumed so the page shows no text selection or context menu, and
        // haptics are off to match.
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setOnLongClickListener(new ConsumeLongClickListener());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are refused and popups, zoom and geolocation are off, so pages can
        // only use the behaviour left enabled here.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Keep page text at 100% regardless of the device font scale.
        settings.setTextZoom(100);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(false);
        // Remote debugging follows the FLAG_DEBUGGABLE bit, so it is on for debuggable builds
        // only.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setWebViewClient(new AssetWebViewClient());
        webView.setWebChromeClient(new PermissionChromeClient());

        container = new FrameLayout(this);
        container.setBackgroundColor(getColor(R.color.shell_background));
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Lay out into the display cutout: always from R on, short edges before.
            CutoutModeHelper.setCutoutMode(params, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        hideSystemBars();

        // Uptime is taken before the first frame and passed to the pre-draw listener together with
        // this activity.
        long launchUptime = SystemClock.uptimeMillis();
        container.getViewTreeObserver().addOnPreDrawListener(
                new DrawReadyListener(this, launchUptime));

        // restoreState returns null when the bundle holds no usable WebView state; that happens
        // after a renderer crash, because onSaveInstanceState then skips saveState, and in that
        // case the index page loads fresh.
        WebBackForwardList restored = savedInstanceState == null ? null : webView.restoreState(savedInstanceState);
        if (restored == null) {
            webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
        }

        // On Tiramisu and later the back gesture goes through a dispatcher callback, kept in
        // backCallback for unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackInvokeHandler backInvokeHandler = new BackInvokeHandler(this);
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), backInvokeHandler);
            backCallback = backInvokeHandler;
        }
    }

    /**
     * Back is handled by the page itself. This method only starts the script; the returned step
     * name goes asynchronously to ExitResultCallback.
     */
    public final void navigateBack() {
        if (rendererCrashed) {
            // The activity is being recreated after a renderer crash, so there
            // is no page to step back in; leave the app instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                moveTaskToBack(true);
            } else {
                finish();
            }
            return;
        }
        // Steps back one level inside the page (open dialog, accessible grid,
        // or running experience); the script reports which step it took.
        webView.evaluateJavascript(
                "(function () {\n"
                        + "  var open = document.querySelector('dialog[open]');\n"
                        + "  if (open) { open.close(); return 'dialog'; }\n"
                        + "  var player = document.getElementById('player');\n"
                        + "  if (!player || player.hidden) {\n"
                        + "    var grid = document.getElementById('accessible'), back = document.getElementById('access-back');\n"
                        + "    if (grid && !grid.hidden && back) { back.click(); return 'grid'; }\n"
                        + "    return 'library';\n"
                        + "  }\n"
                        + "  var frame = player.querySelector('iframe'), doc = null;\n"
                        + "  try { doc = frame && frame.contentDocument; } catch (e) {}\n"
                        + "  var home = doc && doc.getElementById('minimal-home');\n"
                        + "  if (home) { home.click(); return 'home'; }\n"
                        + "  return doc && doc.readyState === 'complete' ? 'stuck' : 'loading';\n"
                        + "})()",
                new ExitResultCallback(this));
    }

    @Override public final void onBackPressed() {
        navigateBack();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // After a renderer crash the recreated activity loads fresh from the URL.
        if (!rendererCrashed) {
            // Saving here lets onCreate restore the page history after the activity is recreated.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override public final void onPause() {
        // Pause JS timers and rendering while the activity is in the background.
        webView.pauseTimers();
        webView.onPause();
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        // The system bars are hidden again on resume, focus gain and configuration change, because
        // the system can show them again after any of these.
        hideSystemBars();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemBars();
    }

    // Immersive mode: system UI flags before Android 11, the insets controller after.
    public final void hideSystemBars() {
        Window window = getWindow();
        // getWindow can be null, so the method returns without doing anything.
        if (window == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            EdgeToEdgeHelper.disableFitsSystemWindows(window);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                EdgeToEdgeHelper.setTransientBarsBySwipe(controller);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    @Override public final void onDestroy() {
        // Unregister the back callback, then detach, stop and destroy the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backCallback != null) {
                OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
                dispatcher.unregisterOnBackInvokedCallback(backCallback);
            }
            backCallback = null;
        }
        // The WebView is detached from the frame before destroy, and its client is swapped for a
        // plain WebViewClient, so callbacks arriving during teardown no longer reach
        // AssetWebViewClient and this activity.
        container.removeView(webView);
        webView.stopLoading();
        webView.setWebViewClient(new WebViewClient());
        webView.destroy();
        super.onDestroy();
    }

    public final class AssetWebViewClient extends WebViewClient {
        // Serves the bundled assets and refuses every other http(s) request.
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            @SuppressWarnings("unchecked")
            ArrayList<AssetPathHandler> handlerList = (ArrayList<AssetPathHandler>) assetLoader.value;
            WebResourceResponse response = null;
            for (AssetPathHandler pathHandler : handlerList) {
                String prefix = pathHandler.path;
                // Only https matches: the http scheme, any other authority, and paths outside the
                // handler's prefix go to the next entry.
                if (!uri.getScheme().equals("https")
                        || !uri.getAuthority().equals(pathHandler.authority) || !uri.getPath().startsWith(prefix)) {
                    continue;
                }
                AssetLoader handler = pathHandler.handler;
                // The handler prefix is removed once. With a prefix of /assets/, the path
                // /assets/www/index.html becomes www/index.html.
                String path = uri.getPath().replaceFirst(prefix, "");
                if (!path.startsWith("www/")) {
                    // Only the www/ asset directory is served.
                    response = ResponseFactory.notFound();
                } else {
                    // The nested value fields are unwrapped down to the activity whose
                    // AssetManager opens the file; the asset path is relative to the assets root.
                    AssetLoader assetsHandler = (AssetLoader) handler.value;
                    try {
                        AssetLoader assetHelper = (AssetLoader) assetsHandler.value;
                        String assetPath;
                        if (path.length() > 1 && path.charAt(0) == '/') {
                            assetPath = path.substring(1);
                        } else {
                            assetPath = path;
                        }
                        InputStream stream = ((MainActivity) assetHelper.value).getAssets()
                                .open(assetPath, AssetManager.ACCESS_STREAMING);
                        // Compressed SVGs are inflated on the fly.
                        InputStream data = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                        String mimeType = AssetLoader.guessMimeType(path);
                        response = new WebResourceResponse(mimeType, null, data);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                        // An asset that fails to open gets a response with no data, which the
                        // null-data check below turns into a not-found.
                        response = new WebResourceResponse(null, null, null);
                    }
                    if (response.getData() == null) {
                        response = ResponseFactory.notFound();
                    } else {
                        // The extension is taken from the file name after the last slash, then
                        // after the last dot, and lowercased. For example, www/fonts/Icon.WOFF2
                        // gives woff2, so the type becomes font/woff2; a name with no dot gives an
                        // empty string and keeps the guessed type.
                        String extension = StringUtils.substringAfterLast(
                                StringUtils.substringAfterLast(path, '/', path), '.', "").toLowerCase(Locale.ROOT);
                        // Entries in mimeTypes replace the guessed type, and text extensions also
                        // get utf-8. mjs, txt and md appear in both tables, so they get both.
                        String mimeType = mimeTypes.get(extension);
                        if (mimeType != null) {
                            response.setMimeType(mimeType);
                        }
                        if (textExtensions.contains(extension)) {
                            response.setEncoding("utf-8");
                        }
                    }
                }
                break;
            }
            if (response != null) return response;
            // Reached only when no handler matched. Non-http(s) schemes get null, which leaves
            // them to the WebView's default handling. Any other http or https request gets a
            // not-found, so nothing is fetched from the network.
            String rawScheme = uri.getScheme();
            String scheme = rawScheme != null ? rawScheme.toLowerCase(Locale.ROOT) : null;
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return null;
            }
            return ResponseFactory.notFound();
        }

        // Only https pages under the app's asset directory load in place; other
        // http(s) links open in a browser when the user tapped them, and
        // everything else is blocked.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String uriString = request.getUrl().toString();
            Verdict verdict = Verdict.BLOCKED;
            if (uriString != null) {
                // A URL made only of whitespace or space characters counts as blank and stays
                // BLOCKED.
                boolean blank = true;
                for (int index = 0; index < uriString.length(); index++) {
                    char c = uriString.charAt(index);
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        blank = false;
                        break;
                    }
                }
                if (!blank) {
                    URI uri;
                    try {
                        uri = new URI(uriString);
                    } catch (Throwable e) {
                        uri = null;
                    }
                    if (uri != null) {
                        String rawScheme = uri.getScheme();
                        String scheme = rawScheme != null ? rawScheme.toLowerCase(Locale.ROOT) : null;
                        if ("https".equals(scheme) || "http".equals(scheme)) {
                            String host = uri.getHost();
                            if (host != null && host.length() != 0) {
                                // The asset host is never treated as external. Over http, or on a
                                // port other than the default or 443, it stays BLOCKED rather than
                                // opening in a browser.
                                if (host.equalsIgnoreCase("appassets.androidplatform.net")) {
                                    if ("https".equals(scheme) && (uri.getPort() == -1 || uri.getPort() == 443)) {
                                        String rawPath = uri.getRawPath();
                                        // The raw path must have the prefix while the decoded path
                                        // must not contain two dots. For example,
                                        // /assets/www/%2e%2e/x passes the first check but decodes
                                        // to /assets/www/../x, so it is blocked.
                                        if (rawPath != null && rawPath.startsWith("/assets/www/")) {
                                            String path = uri.getPath();
                                            if (path == null || !path.contains("..")) {
                                                verdict = Verdict.LOCAL_CATALOG;
                                            }
                                        }
                                    }
                                } else {
                                    verdict = Verdict.EXTERNAL_URL;
                                }
                            }
                        }
                    }
                }
            }
            switch (verdict) {
                case LOCAL_CATALOG:
                    // Returning false lets this WebView load the URL itself.
                    return false;
                case EXTERNAL_URL:
                    // Links opened without a user gesture are dropped silently, and true is still
                    // returned, so the WebView never loads an external page.
                    if (request.hasGesture()) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                                    .addCategory(Intent.CATEGORY_BROWSABLE));
                        } catch (ActivityNotFoundException e) {
                            // Shown when no installed app can handle the browsable VIEW intent.
                            Toast.makeText(MainActivity.this, R.string.no_browser_message, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override public void onPageFinished(WebView view, String url) {
            pageLoaded = true;
        }

        /**
         * Returning true tells WebView the crash was handled, so the app process is not killed.
         * The flag set first makes onSaveInstanceState skip saving the dead WebView's state during
         * recreate.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Recreate the activity instead of letting the renderer crash kill the app.
            rendererCrashed = true;
            Toast.makeText(MainActivity.this, R.string.webview_restart_message, Toast.LENGTH_LONG).show();
            recreate();
            return true;
        }
    }

    // MIME types set on served assets, by file extension.
    public static final LinkedHashMap<String, String> mimeTypes;
    static {
        String[][] entries = {
            {"woff2", "font/woff2"},
            {"woff", "font/woff"},
            {"ttf", "font/ttf"},
            {"otf", "font/otf"},
            {"txt", "text/plain"},
            {"md", "text/markdown"},
            {"mjs", "text/javascript"},
            {"wasm", "application/wasm"},
            {"task", "application/octet-stream"},
        };
        // Sized to hold all entries without rehashing.
        int initialCapacity = (int) (entries.length / 0.75f + 1.0f);
        // With 9 entries the capacity is 9 / 0.75 + 1 = 13, which stays below the map's resize
        // threshold.
        LinkedHashMap<String, String> map = new LinkedHashMap<>(initialCapacity);
        for (String[] entry : entries) {
            map.put(entry[0], entry[1]);
        }
        mimeTypes = map;
    }

    // Text extensions are served with a utf-8 charset.
    public static final LinkedHashSet<String> textExtensions;
    static {
        // These are matched against the lowercased extension computed in shouldInterceptRequest.
        String[] keys = {
            "html", "htm", "js", "mjs", "css", "json", "svg", "txt", "md",
        };
        // With 9 keys this again gives a capacity of 13.
        int initialCapacity = (int) (keys.length / 0.75f + 1.0f);
        LinkedHashSet<String> set = new LinkedHashSet<>(initialCapacity);
        for (String key : keys) {
            set.add(key);
        }
        textExtensions = set;
    }

    // Grants camera capture only to pages on the app's asset host; every
    // other permission request is denied.
    public final class PermissionChromeClient extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // Only the origin's host is compared, so scheme and port do not matter here. Every
            // request from another host is denied before its resources are examined.
            if (!"appassets.androidplatform.net".equals(origin.getHost())) {
                request.deny();
                return;
            }
            String[] resources = request.getResources();
            boolean wantsCamera = false;
            // A request is accepted when any of its resources is video capture, but only video
            // capture is ever granted, so other resources in the same request are left out.
            for (String r : resources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                    wantsCamera = true;
                    break;
                }
            }
            if (!wantsCamera) {
                request.deny();
                return;
            }
            // If the app already holds the camera permission, the request is granted at once and
            // no prompt is shown.
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                return;
            }
            // Only one request waits for the runtime prompt; deny any earlier one. Android shows one
            // prompt at a time, so the prompt already open answers the new request.
            if (pendingPermission != null) {
                pendingPermission.deny();
                pendingPermission = request;
                return;
            }
            pendingPermission = request;
            requestPermissions(new String[] { android.Manifest.permission.CAMERA },
                    REQUEST_CAMERA_PERMISSION);
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) {
            // A cancelled request is dropped only when it is the one still waiting, so a later
            // prompt result cannot grant it.
            if (Objects.equals(pendingPermission, request)) {
                pendingPermission = null;
            }
        }
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or arriving when no request is waiting, are ignored.
        // The waiting request is cleared before it is answered.
        if (requestCode != REQUEST_CAMERA_PERMISSION || pendingPermission == null) return;
        PermissionRequest request = pendingPermission;
        pendingPermission = null;
        // An empty results array, which the system can send when the prompt is interrupted, counts
        // as a denial.
        boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (granted) {
            request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } else {
            request.deny();
        }
    }

    /**
     * Ties requestPermissions to the matching result in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 41;
}
