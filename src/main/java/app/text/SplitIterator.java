/*
 * Yields the index ranges of text between delimiters found by the sequence's function, ending with
 * the piece after the last delimiter. hasNext and next share lazy state: calcNext runs only at -1
 * and either readies nextItem (state 1) or, once the final piece was taken, sets 0; next resets to
 * -1 so the following call searches again.
 */
package app.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.sequence.OperatorSequence;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;

/**
 * The ranges between delimiters of a split-mode OperatorSequence (kotlin.text
 * DelimitedRangesSequence): its source is the text, its transform finds the next delimiter as
 * Pair(index, length) or null.
 */
public final class SplitIterator implements Iterator<IntRange> {
    private final CharSequence input;
    private final Function2 getNextMatch;
    private int currentStartIndex;
    private int nextSearchIndex;
    private IntRange nextItem;
    /** -1 not computed, 1 an item is ready, 0 done. */
    private int nextState = -1;

    public SplitIterator(OperatorSequence sequence) {
        this.input = (CharSequence) sequence.source;
        this.getNextMatch = (Function2) sequence.transform;
    }

    @SuppressWarnings("unchecked")
    private void calcNext() {
        if (nextSearchIndex < 0) {
            nextState = 0;
            nextItem = null;
            return;
        }
        Pair<Integer, Integer> match = nextSearchIndex > input.length()
                ? null : (Pair<Integer, Integer>) getNextMatch.invoke(input, nextSearchIndex);
        if (match == null) {
            // No more delimiters, so the rest becomes the final range, possibly empty: "a,b" gives
            // 0..0, then 2..2.
            nextItem = new IntRange(currentStartIndex, input.length() - 1);
            nextSearchIndex = -1;
        } else {
            int index = match.getFirst();
            int length = match.getSecond();
            nextItem = new IntRange(currentStartIndex, index - 1);
            currentStartIndex = index + length;
            // An empty delimiter would be found again at the same index forever, so the search
            // steps one past it: match (3, 0) starts the next range at 3 but searches from 4.
            nextSearchIndex = currentStartIndex + (length == 0 ? 1 : 0);
        }
        nextState = 1;
    }

    @Override
    public boolean hasNext() {
        if (nextState == -1) calcNext();
        return nextState == 1;
    }

    @Override
    public IntRange next() {
        if (nextState == -1) calcNext();
        if (nextState == 0) throw new NoSuchElementException();
        IntRange result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }
}
