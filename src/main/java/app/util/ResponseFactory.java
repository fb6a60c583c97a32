package app.util;

import android.webkit.WebResourceResponse;

public final class ResponseFactory {
    // A 404 with no body, so nothing is fetched from elsewhere.
    public static WebResourceResponse notFound() {
        return new WebResourceResponse(null, null, 404, "Not Found", null, null);
    }
}
