/*
 * Adapts an OperatorSequence to a Java Iterable, and each iterator call builds a fresh
 * SplitIterator over it.
 */
package app.sequence;

import java.util.Iterator;

import app.text.SplitIterator;

public final class IterableSequence implements Iterable {
   public final OperatorSequence sequence;

   @Override
   public Iterator iterator() {
      return new SplitIterator(this.sequence);
   }

   public IterableSequence(OperatorSequence sequence) {
      super();
      this.sequence = sequence;
   }
}
