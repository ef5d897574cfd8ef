// Stand-in for encoders-json's JsonDataEncoderBuilder settings: encoders per class, the fallback and whether nulls are left out.
package app.encoding;

import app.json.DefaultObjectAdapter;

import java.util.HashMap;

public final class EncoderConfig {
    public final HashMap objectEncoders = new HashMap();
    public final HashMap valueEncoders = new HashMap();
    public DefaultObjectAdapter fallbackEncoder = new DefaultObjectAdapter();
    public boolean ignoreNullValues;
}
