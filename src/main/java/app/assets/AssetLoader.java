package app.assets;

import java.net.URLConnection;

// Holds one value; MainActivity nests these down to itself and reads them back in its asset client.
public final class AssetLoader {
    public Object value;

    public AssetLoader(Object value) {
        this.value = value;
    }

    // The MIME type for the file name, or text/plain when none is known.
    public static String guessMimeType(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null ? mimeType : "text/plain";
    }
}
