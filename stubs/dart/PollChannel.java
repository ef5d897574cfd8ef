// Stand-in for the Flutter engine's DartExecutor.DartEntrypoint: the bundle path and the Dart function to run.
package dart;

public final class PollChannel {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public PollChannel(String pathToBundle, String dartEntrypointFunctionName) {
        this.pathToBundle = pathToBundle;
        this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }

    @Override
    public String toString() {
        return "DartEntrypoint( bundle path: " + pathToBundle + ", function: " + dartEntrypointFunctionName + " )";
    }
}
