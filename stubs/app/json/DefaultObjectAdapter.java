// Stand-in for encoders-json's default fallback encoder: a type without an encoder is an error.
package app.json;

import app.encoding.EncodingException;
import app.encoding.ObjectAdapter;

public final class DefaultObjectAdapter implements ObjectAdapter {
    @Override
    public void encode(Object value, Object context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
