/*
 * Lazy iterator that yields only the elements for which the source's predicate returns false,
 * buffering one element ahead. Elements come from a MappedIterator over the source's upstream
 * OperatorSequence, so each one passes through that upstream transform before the test. A state of
 * -1 means no look-ahead has been done yet. hasNext and next both trigger advance in that case,
 * and next hands out the buffered element and resets the state to -1.
 */
package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.core.StatsFunction;

public final class FilteredIterator implements Iterator {
   public Object nextValue;
   public final OperatorSequence source;
   public final Iterator inner;
   public int state;

   @Override
   public boolean hasNext() {
      int state = this.state;
      if (state == -1) {
         this.advance();
      }

      return this.state == 1;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public Object next() {
      int state = this.state;
      if (state == -1) {
         this.advance();
      }

      if (this.state == 0) {
         throw new NoSuchElementException();
      } else {
         Object value = this.nextValue;
         // Clearing the buffer drops this iterator's reference to the element it has just
         // returned.
         this.nextValue = null;
         this.state = -1;
         return value;
      }
   }

   // Skips elements the predicate accepts; state is 1 when one is buffered, 0 when exhausted.
   public final void advance() {
      while(true) {
         Iterator iterator = this.inner;
         if (!iterator.hasNext()) {
            break;
         }

         Object item = iterator.next();
         if (!(Boolean)((StatsFunction)(Object)this.source.transform).invoke(item)) {
            this.nextValue = item;
            this.state = 1;
            return;
         }
      }

      this.state = 0;
   }

   public FilteredIterator(OperatorSequence source) {
      super();
      this.source = source;
      // The source's own source must be an OperatorSequence, or this cast throws
      // ClassCastException.
      OperatorSequence upstream = (OperatorSequence)source.source;
      this.inner = new MappedIterator(upstream);
      this.state = -1;
   }
}
