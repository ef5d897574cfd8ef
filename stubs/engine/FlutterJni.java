// Stand-in for the Flutter engine's FlutterJNI: keeps the display metrics it is given; fonts need nothing here.
package engine;

public final class FlutterJni {
    public volatile float[] displayMetrics;

    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        displayMetrics = new float[] {displayId, width, height, density};
    }

    public void prefetchDefaultFontManager() {
    }
}
