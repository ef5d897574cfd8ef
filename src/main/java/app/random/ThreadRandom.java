/*
 * Supplies a Random, cast from what its own RandomHolder's get returns.
 */
package app.random;

import java.util.Random;

public final class ThreadRandom extends RandomSource {
    public final RandomHolder holder = new RandomHolder();

    @Override
    public final Random random() {
        return (Random) holder.get();
    }
}
