package app.random;

import java.util.Random;

/** A platform random source (kotlin.random.AbstractPlatformRandom): random() is the java.util.Random to use. */
public abstract class RandomSource {
    public abstract Random random();
}
