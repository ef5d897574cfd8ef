// Stand-in for firebase-encoders' ObjectEncoderContext.
package app.encoding;

import java.io.IOException;

public interface ObjectWriter {
    ObjectWriter addObject(FieldName name, Object value) throws IOException;

    ObjectWriter addLong(FieldName name, long value) throws IOException;

    ObjectWriter addInt(FieldName name, int value) throws IOException;
}
