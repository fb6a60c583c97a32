package app.assets;

// Serves https://appassets.androidplatform.net/assets/..., leaving "www/..." after the prefix.
public final class AssetPathHandler {
    public final String authority = "appassets.androidplatform.net";
    public final String path = "/assets/";
    public final AssetLoader handler;

    public AssetPathHandler(AssetLoader handler) {
        // Wrapped once more, so that handler.value.value.value is the activity that
        // shouldInterceptRequest casts to.
        this.handler = new AssetLoader(handler);
    }
}
