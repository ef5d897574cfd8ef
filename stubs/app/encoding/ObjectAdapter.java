// Stand-in for firebase-encoders' ObjectEncoder (writes fields into an ObjectWriter).
package app.encoding;

public interface ObjectAdapter extends TypeAdapter {
}
