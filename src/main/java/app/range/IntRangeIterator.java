/*
 * Iterator over start..end by step that relies on end being exactly reachable from start, as
 * IntProgression ensures. It adds the step only while the current value differs from end, so it
 * never computes a value beyond end.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;

    public boolean hasRemaining;

    public int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // Emptiness is checked the same way as in IntProgression, according to the sign of step.
        this.hasRemaining = step > 0 ? start <= end : start >= end;
        // When empty, next is parked at end, so the first call to next() takes the end branch and
        // throws.
        this.next = this.hasRemaining ? start : end;
    }

    @Override
    public final boolean hasNext() {
        return this.hasRemaining;
    }

    @Override
    public final Object next() {
        int n = this.next;
        // Reaching end returns it once and clears hasRemaining; the next call throws. For example,
        // 1..7 by 3 yields 1, 4, 7 and then throws.
        if (n == this.end) {
            if (!this.hasRemaining) {
                throw new NoSuchElementException();
            } else {
                this.hasRemaining = false;
            }
        } else {
            this.next = this.step + n;
        }

        return n;    }

    @Override
    public final void remove() {
        // The iterator is read-only, so remove always throws.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
