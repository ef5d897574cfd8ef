/*
 * Sequence pairing a source with an operator and a mode that selects the iterator built on each
 * call. Mode 0 filters through FilteredIterator, and mode 1 maps through MappedIterator. Any other
 * mode splits through SplitIterator, including the mode 2 that the CharSequence constructor sets.
 */
package app.sequence;

import java.util.Iterator;

import app.functions.OperatorFunction;
import app.operators.BinaryOp;
import app.operators.UnaryOp;
import app.text.SplitIterator;
import kotlin.sequences.Sequence;

public final class OperatorSequence implements Sequence {
   public final Object source;
   public final OperatorFunction transform;
   public final int mode;

   @Override
   public Iterator iterator() {
      switch(this.mode) {
         case 0:
            return new FilteredIterator(this);
         case 1:
            return new MappedIterator(this);
         default:
            return new SplitIterator(this);
      }
   }

   public OperatorSequence(CharSequence source, BinaryOp delimiter) {
      super();
      this.mode = 2;
      this.source = source;
      this.transform = delimiter;
   }

   /**
    * Mode 0 also needs source to be an OperatorSequence, because FilteredIterator casts it.
    */
   public OperatorSequence(Sequence source, UnaryOp transform, int mode) {
      super();
      this.mode = mode;
      this.source = source;
      this.transform = transform;
   }
}
