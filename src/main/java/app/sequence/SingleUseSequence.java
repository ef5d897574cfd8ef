/*
 * Sequence that can be iterated only once. The first iterator call atomically takes and clears the
 * stored source, so even concurrent callers get at most one real iterator. Later calls report
 * through ErrorReporter.warn and then return null.
 */
package app.sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import app.errors.ErrorReporter;
import kotlin.sequences.Sequence;

public final class SingleUseSequence implements Sequence {
   public final AtomicReference sourceRef;

   @Override
   public Iterator iterator() {
      AtomicReference ref = this.sourceRef;
      Object source = ref.getAndSet(null);
      if (source != null) {
         return ((Sequence) source).iterator();
      } else {
         ErrorReporter.warn("This sequence can be consumed only once.");
         return null;
      }
   }

   public SingleUseSequence(Sequence sequence) {
      super();
      this.sourceRef = new AtomicReference(sequence);
   }
}
