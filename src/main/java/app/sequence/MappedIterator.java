/*
 * Lazy iterator that applies the sequence's transform to each element of its source Sequence as
 * the element is read. hasNext defers directly to the source iterator, and removal is unsupported.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class MappedIterator implements Iterator {
   public final Iterator iterator;
   public final OperatorSequence sequence;

   @Override
   public boolean hasNext() {
      return this.iterator.hasNext();
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public Object next() {
      // The transform must be a Function1.
      return ((Function1)this.sequence.transform).invoke(this.iterator.next());
   }

   public MappedIterator(OperatorSequence sequence) {
      super();
      this.sequence = sequence;
      // The source iterator is obtained once, at construction, so source must be a Kotlin Sequence
      // or this cast throws.
      this.iterator = ((Sequence)sequence.source).iterator();
   }
}
