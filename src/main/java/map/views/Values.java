/*
 * Collection view of the values in a NodeRef. Duplicate values are allowed and adding is not
 * supported. Removing and clearing write through to the backing map.
 */
package map.views;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class Values extends AbstractCollection<Object> implements Collection<Object> {
   public final NodeRef map;

    public Values(NodeRef map) {
      this.map = map;
   }

   @Override
   public final boolean add(Object element) {
      // A value cannot be added without a key, so adds are rejected.
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection elements) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      this.map.clear();
   }

   @Override
   public final boolean contains(Object element) {
      return this.map.containsValue(element);
   }

   @Override
   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      // Iterator kind 2 walks the values.
      return new HashIterator(this.map, 2);
   }

   @Override
   public final boolean remove(Object element) {
      NodeRef map = this.map;
      map.checkMutable();
      // Removes the single entry at the index indexOfValue reports, so other entries with the same
      // value stay.
      int index = map.indexOfValue(element);
      if (index < 0) {
         return false;
      }
      map.removeAt(index);
      return true;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      this.map.checkMutable();
      // Checked first so a read-only map fails even for an empty argument.
      return super.removeAll(elements);
   }

   @Override
   public final boolean retainAll(Collection elements) {
      this.map.checkMutable();
      return super.retainAll(elements);
   }

   @Override
   public final int size() {
      // Size counts entries, so a value held under two keys counts twice.
      return this.map.length;
   }
}
