/*
 * Each call to random() hands back the calling thread's own ThreadLocalRandom, so threads share no
 * generator.
 */
package fallback;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.random.RandomSource;

/** ThreadLocalRandom as the random source (kotlin.random.jdk8.PlatformThreadLocalRandom). */
public final class FallbackRandom extends RandomSource {
    @Override
    public Random random() {
        return ThreadLocalRandom.current();
    }
}
