package app.concurrent;

public final class AppContainer {
    public static volatile AppContainer instance;
    public static final TaskExecutor mainExecutor = new TaskExecutor(0);
    public final ThreadPools pools;

    public AppContainer() {
        pools = new ThreadPools();
    }

    public static AppContainer getInstance() {
        AppContainer result;
        // Double-checked locking: volatile makes the unlocked read see a fully built instance, and
        // the locked recheck keeps concurrent first calls to one instance.
        if (instance != null) {
            result = instance;
        } else {
            synchronized (AppContainer.class) {
                if (instance == null) {
                    instance = new AppContainer();
                }
                result = instance;
            }
        }
        return result;
    }
}
