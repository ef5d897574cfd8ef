// Stand-in for the Flutter engine's FlutterEngine: a Dart executor with its messenger, the JNI handle and destroy.
package engine;

import android.content.Context;

import io.flutter.plugin.platform.k_2;

import messaging.Messenger;

public class HeadlessEngine {
    public final Context context;
    public final DartExecutor executor = new DartExecutor();
    public final FlutterJni a = new FlutterJni();
    public final FlutterJni jni = a;
    public final k_2 platformViewsController;
    public final String[] dartVmArgs;
    public volatile boolean destroyed;

    public HeadlessEngine(Context context) {
        this(context, null, new k_2(), true, false);
    }

    /**
     * This stub ignores automaticallyRegisterPlugins and waitForRestorationData. FlutterEngine
     * registers the generated plugins when automaticallyRegisterPlugins is true.
     */
    public HeadlessEngine(Context context, String[] dartVmArgs, k_2 platformViewsController, boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
        this.dartVmArgs = dartVmArgs;
        this.platformViewsController = platformViewsController;
    }

    public DartExecutor getDartExecutor() {
        return executor;
    }

    public Messenger getMessenger() {
        return executor.messenger;
    }

    public void destroy() {
        destroyed = true;
        executor.messenger.clear();
        if (platformViewsController != null) {
            platformViewsController.d(false);
        }
    }
}
