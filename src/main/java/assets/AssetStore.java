package assets;

import android.content.res.AssetManager;

/**
 * Holds the application's AssetManager, set once by RasaApplication.onCreate.
 */
public class AssetStore {
    public static AssetManager assetManager;
}
