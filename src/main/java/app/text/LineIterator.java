/*
 * Adapts Kotlin's lazy line sequence to a Java Iterator, splitting on \n, \r\n or \r; both methods
 * delegate directly to the sequence's iterator.
 */
package app.text;

import java.util.Iterator;

/** Iterator over the lines of a text (kotlin StringsKt.lineSequence(text).iterator()). */
public final class LineIterator implements Iterator<String> {
    private final Iterator<String> lines;

    public LineIterator(CharSequence text) {
        this.lines = kotlin.text.StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public String next() {
        return lines.next();
    }
}
