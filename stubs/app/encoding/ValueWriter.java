// Stand-in for firebase-encoders' ValueEncoderContext.
package app.encoding;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter addString(String value) throws IOException;

    ValueWriter addBoolean(boolean value) throws IOException;
}
