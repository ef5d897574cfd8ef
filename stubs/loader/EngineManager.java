// Stand-in for the Flutter engine's FlutterLoader: initialize, ensureReady and the app bundle path in config.
package loader;

import android.content.Context;

public final class EngineManager {
    /** Stand-in for FlutterLoader's settings: where the Dart bundle lies. */
    public static final class Config {
        public final String bundlePath;

        Config(String bundlePath) {
            this.bundlePath = bundlePath;
        }
    }

    public volatile Config config;
    public volatile boolean ready;

    public void initialize(Context context) {
        if (config == null) {
            config = new Config("flutter_assets");
        }
    }

    public void ensureReady(Context context, String[] args) {
        if (config == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        ready = true;
    }

    public String findAppBundlePath() {
        return config == null ? null : config.bundlePath;
    }
}
