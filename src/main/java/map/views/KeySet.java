/*
 * Mutable set of the keys held in a NodeRef. Reads and writes go straight to the backing map, so
 * changes made through the set show up in the map and the other way round.
 */
package map.views;

import collections.BaseMutableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public final class KeySet extends BaseMutableSet implements Serializable {
   /**
    * Shares NodeRef.EMPTY, so every use of EMPTY reads the same backing map.
    */
   public static final KeySet EMPTY = new KeySet(NodeRef.EMPTY);
   public final NodeRef map;

   public KeySet() {
      super(0);
      // Without an argument the set gets a fresh NodeRef of its own.
      this.map = new NodeRef();
   }

    public KeySet(NodeRef map) {
      super(0);
      this.map = map;
   }

   @Override
   public final int getSize() {
      return this.map.length;
   }

   @Override
   public final boolean add(Object element) {
      // True exactly when addKey's result is non-negative.
      return this.map.addKey(element) >= 0;
   }

   @Override
   public final boolean addAll(Collection elements) {
      // Checked before delegating, so a read-only map rejects the call even when elements is
      // empty.
      this.map.checkMutable();
      return super.addAll(elements);
   }

   @Override
   public final void clear() {
      this.map.clear();
   }

   @Override
   public final boolean contains(Object element) {
      return this.map.containsKey(element);
   }

   @Override
   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      // Iterator kind 1 walks the keys, as in MapView's key view.
      return new HashIterator(this.map, 1);
   }

   @Override
   public final boolean remove(Object element) {
      NodeRef map = this.map;
      // The mutability check runs before the lookup, so a read-only map throws even for an absent
      // element.
      map.checkMutable();
      int index = map.indexOfKey(element);
      if (index < 0) {
         return false;
      }
      map.removeAt(index);
      return true;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      this.map.checkMutable();
      return super.removeAll(elements);
   }

   @Override
   public final boolean retainAll(Collection elements) {
      this.map.checkMutable();
      return super.retainAll(elements);
   }
}
