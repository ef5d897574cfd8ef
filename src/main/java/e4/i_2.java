/*
 * Gives list-style access by index over a java.util.ArrayDeque, so elements can be added or
 * removed at either end and still be read in order. Every mutating method here refreshes d from
 * the deque's size afterwards, so d matches size() only while changes go through these methods.
 */
package e4;

import java.util.Collection;

/** kotlin.collections.ArrayDeque under its shortened name; d is the size. */
public final class i_2 extends java.util.AbstractList<Object> {
    private final java.util.ArrayDeque<Object> items;
    public int d;

    public i_2() {
        this.items = new java.util.ArrayDeque<>();
    }

    public i_2(Collection<?> elements) {
        this.items = new java.util.ArrayDeque<>(elements);
        this.d = items.size();
    }

    public void addLast(Object element) {
        items.addLast(element);
        d = items.size();
    }

    public void addFirst(Object element) {
        items.addFirst(element);
        d = items.size();
    }

    @Override
    public boolean add(Object element) {
        addLast(element);
        return true;
    }

    public Object removeFirst() {
        // Removing from an empty deque throws NoSuchElementException rather than returning null.
        if (items.isEmpty()) throw new java.util.NoSuchElementException("ArrayDeque is empty.");
        Object first = items.removeFirst();
        d = items.size();
        return first;
    }

    public Object removeLast() {
        if (items.isEmpty()) throw new java.util.NoSuchElementException("ArrayDeque is empty.");
        Object last = items.removeLast();
        d = items.size();
        return last;
    }

    @Override
    public Object get(int index) {
        // The iterator walks index steps from the head, so a lookup costs time linear in the
        // index; get(2) skips two elements and returns the third.
        if (index < 0 || index >= items.size()) throw new IndexOutOfBoundsException("index: " + index + ", size: " + items.size());
        java.util.Iterator<Object> it = items.iterator();
        for (int i = 0; i < index; i++) it.next();
        return it.next();
    }

    @Override
    public void clear() {
        items.clear();
        d = 0;
    }

    @Override
    public java.util.Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
