package teltarix.android;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oneimpossiblethingatatime.teltarix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String ASSETS = ORIGIN + "/assets/www/";
    static final String START = ASSETS + "index.html";
    static final String EXPERIENCE = ASSETS + "experience.html";

    // The request a real WebView hands its client.
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // A page's camera or microphone request, recording the answer.
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static boolean override(MainActivity activity, String url, boolean gesture) {
        return client(activity).shouldOverrideUrlLoading(activity.webView, request(url, gesture));
    }

    @Test public void launchLoadsTheStartPageFromAssets() throws IOException {
        MainActivity activity = start();
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());

        WebResourceResponse response = client(activity).shouldInterceptRequest(activity.webView, request(START, false));
        assertEquals("text/html", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals(read(activity.getAssets().open("www/index.html")), read(response.getData()));

        // The first frame waits for the page.
        assertTrue(activity.container.getViewTreeObserver().dispatchOnPreDraw());
        client(activity).onPageFinished(activity.webView, START);
        assertFalse(activity.container.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test public void firstFrameIsDrawnAfterTheCapWithoutThePage() {
        MainActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.container.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test public void onlyBundledPagesAreServed() {
        MainActivity activity = start();
        for (String url : new String[] {
                ASSETS + "missing.html",
                ORIGIN + "/assets/index.html",
                "http://appassets.androidplatform.net/assets/www/index.html",
                "https://example.com/assets/www/index.html" }) {
            WebResourceResponse response = client(activity).shouldInterceptRequest(activity.webView, request(url, false));
            assertEquals(url, 404, response.getStatusCode());
            assertNull(url, response.getData());
        }
        assertNull(client(activity).shouldInterceptRequest(activity.webView, request("data:text/html,x", false)));
    }

    @Test public void assetPagesLoadInPlaceAndTappedLinksOpenInABrowser() {
        MainActivity activity = start();
        assertFalse(override(activity, EXPERIENCE, true));
        assertTrue(override(activity, "https://example.com/", true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test public void blockedAndUntappedLinksGoNowhere() {
        MainActivity activity = start();
        for (String url : new String[] {
                ASSETS + "%2E%2E/secret.html",
                "http://appassets.androidplatform.net/assets/www/index.html",
                " " }) {
            assertTrue(url, override(activity, url, true));
        }
        assertTrue(override(activity, "https://example.com/", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(override(activity, "https://example.com/", true));
        assertEquals(activity.getString(R.string.no_browser_message), ShadowToast.getTextOfLatestToast());
    }

    @Test public void backRunsThePageScriptAndLeavesFromTheLibrary() {
        MainActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("access-back"));
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"library\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void backStaysWhileThePageTookTheStep() {
        MainActivity activity = start();
        for (String answer : new String[] { "\"dialog\"", "\"grid\"", "\"home\"", "\"loading\"", "\"stuck\"" }) {
            // The handler that Android 13+ calls on back.
            activity.backCallback.onBackInvoked();
            shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals(answer, answer.equals("\"stuck\""), shadowOf(activity).isTaskMovedToBack());
        }
    }

    // The prompt's answer, delivered as Android delivers it; no data is an interrupted prompt.
    static void answer(MainActivity activity, int... results) {
        Intent data = results.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
    }

    @Test public void cameraIsAskedForThenGrantedToTheAssetPages() {
        MainActivity activity = start();
        Request request = new Request(ORIGIN, RESOURCE_VIDEO_CAPTURE);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PERMISSION_GRANTED);
        assertArrayEquals(new String[] { RESOURCE_VIDEO_CAPTURE }, request.granted);
    }

    @Test public void cameraRequestsAreDeniedOrDropped() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Request otherHost = new Request("https://example.com", RESOURCE_VIDEO_CAPTURE);
        Request microphone = new Request(ORIGIN, RESOURCE_AUDIO_CAPTURE);
        Request earlier = new Request(ORIGIN, RESOURCE_VIDEO_CAPTURE);
        Request later = new Request(ORIGIN, RESOURCE_VIDEO_CAPTURE);
        for (Request request : new Request[] { otherHost, microphone, earlier, later }) {
            chrome.onPermissionRequest(request);
        }
        assertTrue(otherHost.denied && microphone.denied && earlier.denied);
        assertFalse(later.denied);
        answer(activity);
        assertTrue(later.denied);

        Request refused = new Request(ORIGIN, RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(refused);
        answer(activity, PERMISSION_DENIED);
        assertTrue(refused.denied);

        Request cancelled = new Request(ORIGIN, RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        answer(activity, PERMISSION_GRANTED);
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);
    }

    @Test public void grantedCameraGivesOnlyVideoCapture() {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request request = new Request(ORIGIN, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(new String[] { RESOURCE_VIDEO_CAPTURE }, request.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void rendererCrashRestartsOnTheStartPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.webView).pushEntryToHistory(EXPERIENCE);
        assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
        assertEquals(activity.getString(R.string.webview_restart_message), ShadowToast.getTextOfLatestToast());

        // Until the activity is recreated, back leaves at once.
        activity.onBackPressed();
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get() != activity);
        assertEquals(START, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test public void lifecycleKeepsThePageAcrossRecreationAndTearsDown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().webView;
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        shadowOf(webView).pushEntryToHistory(EXPERIENCE);
        controller.recreate();
        assertEquals(EXPERIENCE, shadowOf(controller.get().webView).getLastLoadedUrl());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
