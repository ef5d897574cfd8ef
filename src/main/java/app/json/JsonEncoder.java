/*
 * Streams Java values as JSON through android.util.JsonWriter, acting both as the value writer and
 * as the object writer handed to adapters. writeValue dispatches on the runtime type and writes
 * each kind in its JSON form. Adapters call back into addObject, addLong, addInt, addString and
 * addBoolean, and addObject recurses into writeValue for nested values. Named writes are therefore
 * only valid inside an object that writeValue has already opened. Each write first calls
 * ensureOpen, which reports through ErrorReporter when the open flag is false.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.encoding.EncodingException;
import app.encoding.FieldName;
import app.encoding.ObjectAdapter;
import app.encoding.ObjectWriter;
import app.encoding.TypeAdapter;
import app.encoding.ValueAdapter;
import app.encoding.ValueWriter;
import app.errors.ErrorReporter;

public final class JsonEncoder implements ValueWriter, ObjectWriter {
    public final boolean open;
    /**
     * When true, writeNamedValue drops both the name and the value for a null value; this includes
     * String-keyed map entries.
     */
    public final boolean ignoreNullValues;
    public final JsonWriter jsonWriter;
    /**
     * Looked up by the value's exact runtime class, so an entry registered for a superclass or
     * interface is not used for its subclasses.
     */
    public final Map objectAdapters;
    public final Map valueAdapters;
    /**
     * Handles any value that no earlier branch of writeValue matched, writing inside an object
     * that writeValue opens and closes.
     */
    public final ObjectAdapter fallbackAdapter;

    public JsonEncoder(BufferedWriter writer, HashMap objectAdapters, HashMap valueAdapters, DefaultObjectAdapter fallbackAdapter, boolean ignoreNullValues) {
        this.open = true;
        this.jsonWriter = new JsonWriter(writer);
        this.objectAdapters = objectAdapters;
        this.valueAdapters = valueAdapters;
        this.fallbackAdapter = fallbackAdapter;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override
    public ObjectWriter addObject(FieldName name, Object value) throws IOException {
        String fieldName = name.name;
        writeNamedValue(value, fieldName);
        return this;
    }

    @Override
    public ValueWriter addString(String value) throws IOException {
        ensureOpen();
        this.jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueWriter addBoolean(boolean value) throws IOException {
        ensureOpen();
        this.jsonWriter.value(value);
        return this;
    }

    @Override
    public ObjectWriter addLong(FieldName name, long value) throws IOException {
        String str = name.name;
        ensureOpen();
        JsonWriter writer = this.jsonWriter;
        writer.name(str);

        ensureOpen();
        writer.value(value);

        return this;
    }

    @Override
    public ObjectWriter addInt(FieldName field, int value) throws IOException {
        String name = field.name;
        ensureOpen();
        JsonWriter writer = this.jsonWriter;
        writer.name(name);

        ensureOpen();
        writer.value(value);

        return this;
    }

    /**
     * Writes one name/value pair, so an object must already be open in the writer. Whether a null
     * value produces a field depends on ignoreNullValues: set, the field is left out.
     */
    public final JsonEncoder writeNamedValue(Object value, String name) throws IOException {
        JsonWriter writer = this.jsonWriter;
        boolean ignoreNullValues = this.ignoreNullValues;
        if (!ignoreNullValues) {
            this.ensureOpen();
            writer.name(name);

            if (value == null) {
                writer.nullValue();
                return this;
            }

            writeValue(value);
            return this;
        }

        if (value == null) {
            return this;
        }

        this.ensureOpen();
        writer.name(name);
        writeValue(value);
        return this;
    }

    /**
     * The checks run in a fixed order. A class implementing Collection or Map is therefore written
     * as an array or object even if an adapter is registered for it. A registered adapter also
     * takes precedence over writing an enum by its name.
     */
    public final JsonEncoder writeValue(Object value) throws IOException {
        JsonWriter writer = this.jsonWriter;
        if (value == null) {
            writer.nullValue();
            return this;
        }

        if (value instanceof Number) {
            // JsonWriter throws IllegalArgumentException for NaN or infinite numbers unless it is
            // lenient, and no lenient mode is set here.
            writer.value((Number) value);
            return this;
        }

        if (value.getClass().isArray()) {
            // A byte array becomes a single Base64 string instead of a number array; for example,
            // the bytes {1, 2, 3} become "AQID".
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                ensureOpen();

                // NO_WRAP: the string has no line breaks.
                String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                writer.value(encoded);
            } else {
                // int, long, double and boolean arrays are written element by element. Number[]
                // and any other object array recurse through writeValue per element, so nested
                // arrays and null elements follow the same rules.
                writer.beginArray();

                if (value instanceof int[]) {
                    int[] ints = (int[]) value;
                    int length = ints.length;
                    int i = 0;
                    while (i < length) {
                        writer.value(ints[i]);

                        i += 1;
                    }
                } else if (value instanceof long[]) {
                    long[] longs = (long[]) value;
                    int length = longs.length;
                    int i = 0;
                    while (i < length) {
                        long val = longs[i];

                        ensureOpen();
                        writer.value(val);

                        i += 1;
                    }
                } else if (value instanceof double[]) {
                    double[] doubles = (double[]) value;
                    int length = doubles.length;
                    int i = 0;
                    while (i < length) {
                        writer.value(doubles[i]);
                        i += 1;
                    }
                } else if (value instanceof boolean[]) {
                    boolean[] booleans = (boolean[]) value;
                    int length = booleans.length;
                    int i = 0;
                    while (i < length) {
                        writer.value(booleans[i]);
                        i += 1;
                    }
                } else if (value instanceof Number[]) {
                    Number[] numbers = (Number[]) value;
                    int length = numbers.length;
                    int i = 0;
                    while (i < length) {
                        writeValue(numbers[i]);
                        i += 1;
                    }
                } else {
                    Object[] objects = (Object[]) value;
                    int length = objects.length;
                    int i = 0;
                    while (i < length) {
                        writeValue(objects[i]);
                        i += 1;
                    }
                }

                writer.endArray();
            }

            return this;
        }

        if (value instanceof Collection) {
            Collection collection = (Collection) value;
            writer.beginArray();
            for (Object elem : collection) {
                writeValue(elem);
            }
            writer.endArray();

            return this;
        }

        if (value instanceof Map) {
            Map map = (Map) value;
            writer.beginObject();
            // Each key must be a String. Any other key type makes the cast fail, and the failure
            // is rethrown as an EncodingException naming the key and its class, with the original
            // exception attached.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();

                try {
                    String str = (String) key;
                    Object val = entry.getValue();
                    writeNamedValue(val, str);
                } catch (ClassCastException ex) {
                    throw new EncodingException(
                            String.format(
                                    "Only String keys are currently supported in maps, got %s of type %s instead.",
                                    key,
                                    key.getClass()
                            ),
                            ex
                    );
                }
            }
            writer.endObject();
            return this;
        }

        // Object adapters write their fields between the beginObject and endObject calls made
        // here. Value adapters, by contrast, must write exactly one bare value themselves.
        TypeAdapter objectAdapter = (ObjectAdapter) this.objectAdapters.get(value.getClass());
        if (objectAdapter != null) {
            writer.beginObject();
            objectAdapter.encode(value, this);
            writer.endObject();
            return this;
        }

        TypeAdapter valueAdapter = (ValueAdapter) this.valueAdapters.get(value.getClass());
        if (valueAdapter != null) {
            valueAdapter.encode(value, this);
            return this;
        }

        // An enum without a registered adapter is written as its constant name; for example,
        // DownloadPhase.RUNNING becomes "RUNNING".
        if (value instanceof Enum) {
            Enum enumValue = (Enum) value;
            String enumName = enumValue.name();
            this.ensureOpen();
            writer.value(enumName);
            return this;
        }

        writer.beginObject();
        this.fallbackAdapter.encode(value, this);
        writer.endObject();
        return this;
    }

    public final void ensureOpen() {
        if (!this.open) {
            ErrorReporter.warn("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
