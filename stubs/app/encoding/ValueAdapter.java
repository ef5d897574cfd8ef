// Stand-in for firebase-encoders' ValueEncoder (writes a bare value into a ValueWriter).
package app.encoding;

public interface ValueAdapter extends TypeAdapter {
}
