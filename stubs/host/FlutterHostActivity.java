// Stand-in for the Flutter embedding's FlutterActivity: builds an engine on create, lets the app configure it, runs Dart main, destroys it on destroy.
package host;

import android.app.Activity;
import android.os.Bundle;

import dart.PollChannel;

import engine.HeadlessEngine;

import io.flutter.plugin.platform.k_2;

import loader.Dispatcher;
import loader.EngineManager;

public class FlutterHostActivity extends Activity {
    protected HeadlessEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EngineManager loader = Dispatcher.getInstance().primary;
        loader.initialize(getApplicationContext());
        loader.ensureReady(getApplicationContext(), null);
        flutterEngine = new HeadlessEngine(this, null, new k_2(), true, false);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HeadlessEngine engine = flutterEngine;
        if (engine != null && !engine.executor.isExecutingDart()) {
            engine.executor.executeEntrypoint(new PollChannel(Dispatcher.getInstance().primary.findAppBundlePath(), "main"), null);
        }
    }

    /** The app registers its channels here; the messenger is engine.executor.messenger. */
    public void configureFlutterEngine(HeadlessEngine engine) {
    }

    public HeadlessEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HeadlessEngine engine = flutterEngine;
        flutterEngine = null;
        if (engine != null) {
            engine.destroy();
        }
    }
}
