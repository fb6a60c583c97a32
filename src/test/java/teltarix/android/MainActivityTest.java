package teltarix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String START = "https://appassets.androidplatform.net/assets/www/index.html";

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

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test public void launchLoadsTheStartPageFromAssets() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());

        WebResourceResponse response = shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, request(START, false));
        assertEquals("text/html", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        assertEquals(read(activity.getAssets().open("www/index.html")), read(response.getData()));
    }
}
