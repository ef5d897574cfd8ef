package app.random;

import fallback.FallbackRandom;

import sdk.SdkVersion;

public abstract class RandomFactory {
    /**
     * Fixed once when the class loads; every caller shares this one instance.
     */
    public static final RandomSource provider;

    static {
        // A per-thread Random is used only when the SDK level is known and below 34.
        Integer sdkInt = SdkVersion.value;
        if (sdkInt != null && sdkInt < 34) {
            provider = new ThreadRandom();
        } else {
            provider = new FallbackRandom();
        }
    }

    public RandomFactory() {
    }

    public RandomFactory(int i) {
    }
}
