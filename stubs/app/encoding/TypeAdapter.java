// Stand-in for firebase-encoders' Encoder: encode(value, context).
package app.encoding;

import java.io.IOException;

public interface TypeAdapter {
    void encode(Object value, Object context) throws IOException;
}
