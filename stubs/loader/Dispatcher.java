// Stand-in for the Flutter engine's FlutterInjector: getInstance().primary is the one FlutterLoader.
package loader;

public final class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    public final EngineManager primary = new EngineManager();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }
}
