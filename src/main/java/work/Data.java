package work;

import java.util.Map;

/**
 * androidx.work.Data as UpdateHelper spells it: values is the key-value map, real the Data handed
 * to WorkManager.
 */
public final class Data {
    public final androidx.work.Data real;
    public final Map<String, Object> values;

    public Data(Map<String, ?> values) {
        this(new androidx.work.Data(values));
    }

    public Data(androidx.work.Data real) {
        this.real = real;
        this.values = real.getKeyValueMap();
    }

    public String getString(String key) {
        return real.getString(key);
    }

    /** Serialises data, throwing IllegalStateException when it exceeds WorkManager's limit. */
    public static byte[] toByteArrayInternal(Data data) {
        return androidx.work.Data.toByteArrayInternal(data.real);
    }
}
