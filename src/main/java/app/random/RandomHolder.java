package app.random;

import java.util.Random;

/** One java.util.Random per thread (FallbackThreadLocalRandom's storage). */
public final class RandomHolder extends ThreadLocal<Object> {
    @Override
    protected Object initialValue() {
        return new Random();
    }
}
