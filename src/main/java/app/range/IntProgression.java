/*
 * Immutable progression of ints from first toward last by a non-zero step, walked by
 * IntRangeIterator. The constructor pulls the end back so that last is the final value actually
 * reached, which lets the iterator stop on exact equality. Whether a progression is empty depends
 * on the sign of step, and equals and hashCode treat all empty progressions alike.
 */
package app.range;

import checks.Preconditions;

import java.util.Iterator;

public final class IntProgression implements Iterable {

    /**
     * The empty progression 1..0 with step 1, empty because first is greater than last.
     */
    public static final IntProgression EMPTY;
    public final int first;

    public final int last;
    public final int step;

    public IntProgression(int start, int end, int step) {
        if (step == 0) {
            Preconditions.fail("Step must be non-zero.");
            throw null;
        } else if (step == Integer.MIN_VALUE) {
            // Int.MIN_VALUE is excluded because -step, used on the descending branch, would
            // overflow back to itself.
            Preconditions.fail("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        } else {
            this.first = start;
            // move end back to the last value reachable from start by step
            if (step > 0) {
                // Only non-empty ascending ranges are adjusted; an empty one keeps its end, so
                // isEmpty still sees first greater than last.
                if (start < end) {
                    int e = end % step;
                    // Java's % keeps the sign of the dividend, so negative remainders are shifted
                    // into 0..step-1 to get a true modulo.
                    if (e < 0) {
                        e += step;
                    }

                    int s = start % step;
                    if (s < 0) {
                        s += step;
                    }

                    // Example: start 1, end 9, step 3 gives e=0 and s=1, so diff is -1, which is
                    // lifted to 2, and end becomes 7, giving 1,4,7. End 10 gives diff 0 and keeps
                    // 10.
                    int diff = (e - s) % step;
                    if (diff < 0) {
                        diff += step;
                    }

                    end -= diff;
                }
            } else {
                if (step >= 0) {
                    Preconditions.fail("Step is zero.");
                    throw null;
                }

                // Example: start 10, end 2, step -3 gives e=2 and s=1, so diff is -1, which is
                // lifted to 2, and end becomes 4, giving 10,7,4.
                if (start > end) {
                    int e = end % -step;
                    if (e < 0) {
                        // Subtracting a negative step adds its absolute value.
                        e -= step;
                    }

                    int s = start % -step;
                    if (s < 0) {
                        s -= step;
                    }

                    int diff = (s - e) % -step;
                    if (diff < 0) {
                        diff -= step;
                    }

                    end += diff;
                }
            }

            this.last = end;
            this.step = step;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntProgression) {
            // All empty progressions are equal whatever their bounds. Others compare first, last
            // and step, so 1..7 by 2 differs from 1..7 by 3.
            if (!this.isEmpty() || !((IntProgression)other).isEmpty()) {
                IntProgression that = (IntProgression)other;
                if (this.first != that.first || this.last != that.last || this.step != that.step) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // All empty progressions share -1, which matches equals. Step is left out, so 1..7 by 2
        // and 1..7 by 3 share a hash while equals still tells them apart.
        return this.isEmpty() ? -1 : this.first * 31 + this.last;
    }

    public final boolean isEmpty() {
        // An ascending progression is empty when first passes last, and a descending one when
        // first is below last.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        return new IntRangeIterator(this.first, this.last, this.step);
    }

    @Override
    public final String toString() {
        // Step is not printed, so 1..7 by 2 shows as 1..7.
        return this.first + ".." + this.last;
    }

    static {
        EMPTY = new IntProgression(1, 0, 1);
    }
}
