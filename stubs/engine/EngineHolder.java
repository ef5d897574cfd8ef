// Stand-in for the Flutter loader's background-init holder: the engine whose JNI prefetches fonts.
package engine;

public final class EngineHolder {
    public final HeadlessEngine engine;

    public EngineHolder(HeadlessEngine engine) {
        this.engine = engine;
    }
}
