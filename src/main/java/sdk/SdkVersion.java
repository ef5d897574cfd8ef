package sdk;

/** The Android SDK level read by reflection, null off Android (JDK8PlatformImplementations.ReflectSdkVersion). */
public final class SdkVersion {
    public static final Integer value;

    static {
        Integer sdk = null;
        try {
            Object level = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (level instanceof Integer) sdk = (Integer) level;
        } catch (Throwable ignored) {
        }
        value = sdk != null && sdk > 0 ? sdk : null;
    }

    private SdkVersion() {
    }
}
