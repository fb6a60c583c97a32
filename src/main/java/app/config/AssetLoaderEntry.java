package app.config;

import app.assets.AssetLoader;

// One asset handler that MainActivity turns into an AssetPathHandler.
public final class AssetLoaderEntry {
    public final AssetLoader handler;

    public AssetLoaderEntry(AssetLoader handler) {
        this.handler = handler;
    }
}
