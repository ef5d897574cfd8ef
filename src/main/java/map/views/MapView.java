/*
 * Set view over a NodeRef whose meaning depends on kind: kind 0 holds entries and any other kind
 * holds keys. Neither kind can add elements. Clearing or removing through the view writes through
 * to the backing map. Every mutating call first runs checkMutable, so a read-only map rejects it.
 */
package map.views;

import collections.BaseMutableSet;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

// Kind 0 is a view of the map's entries, any other kind a view of its keys.
public final class MapView extends BaseMutableSet {
   public final int kind;
   public final NodeRef map;

    public MapView(NodeRef map, int kind) {
      super(0);
      this.kind = kind;
      this.map = map;
   }

   @Override
   public final int getSize() {
      switch (this.kind) {
         case 0:
            // Both views report the map's length, since each entry has one key.
            return this.map.length;
         default:
            return this.map.length;
      }
   }

   @Override
   public final boolean add(Object element) {
      switch (this.kind) {
         case 0:
            // Adding through either view is rejected, because a view cannot supply a new mapping.
            throw new UnsupportedOperationException();
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final boolean addAll(Collection elements) {
      switch (this.kind) {
         case 0:
            throw new UnsupportedOperationException();
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final void clear() {
      switch (this.kind) {
         case 0:
            // Clearing either view empties the backing map itself.
            this.map.clear();
            break;
         default:
            this.map.clear();
      }

   }

   @Override
   public final boolean contains(Object element) {
      switch (this.kind) {
         case 0:
            // An entry counts as contained only when its key is present and the value stored at
            // that index matches by Intrinsics.areEqual. A non-entry argument is never contained.
            boolean found = false;
            if (element instanceof Map.Entry) {
               Map.Entry entry = (Map.Entry)element;
               NodeRef map = this.map;
               int index = map.indexOfKey(entry.getKey());
               if (index >= 0) {
                  Object[] values = map.valuesArray;
                  found = Intrinsics.areEqual(values[index], entry.getValue());
               }
            }

            return found;
         default:
            return this.map.containsKey(element);
      }
   }

   @Override
   public boolean containsAll(Collection elements) {
      switch (this.kind) {
         case 0:
            // For entries, the check goes to the map so each entry is matched by both key and
            // value.
            return this.map.containsAllEntries(elements);
         default:
            return super.containsAll(elements);
      }
   }

   @Override
   public final boolean isEmpty() {
      switch (this.kind) {
         case 0:
            return this.map.isEmpty();
         default:
            return this.map.isEmpty();
      }
   }

   @Override
   public final Iterator iterator() {
      switch (this.kind) {
         case 0:
            // Iterator kind 0 yields entries, and kind 1 yields keys.
            return new HashIterator(this.map, 0);
         default:
            return new HashIterator(this.map, 1);
      }
   }

   @Override
   public final boolean remove(Object element) {
      boolean removed;
      NodeRef map;
      int index;
      switch (this.kind) {
         case 0:
            removed = false;
            if (element instanceof Map.Entry) {
               Map.Entry entry = (Map.Entry)element;
               map = this.map;
               // Mutability is checked only once the argument is an entry, so a non-entry returns
               // false even on a read-only map.
               map.checkMutable();
               index = map.indexOfKey(entry.getKey());
               if (index >= 0) {
                  Object[] values = map.valuesArray;
                  // Removes only when the stored value matches; if k maps to 1, removing the entry
                  // k=2 returns false and leaves the map unchanged.
                  if (Intrinsics.areEqual(values[index], entry.getValue())) {
                     map.removeAt(index);
                     removed = true;
                  }
               }
            }
            break;
         default:
            map = this.map;
            map.checkMutable();
            index = map.indexOfKey(element);
            if (index < 0) {
               removed = false;
            } else {
               map.removeAt(index);
               removed = true;
            }
            break;
      }

      return removed;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      switch (this.kind) {
         case 0:
            // Checked first so a read-only map fails even when super would find nothing to remove.
            this.map.checkMutable();
            return super.removeAll(elements);
         default:
            this.map.checkMutable();
            return super.removeAll(elements);
      }
   }

   @Override
   public final boolean retainAll(Collection elements) {
      switch (this.kind) {
         case 0:
            this.map.checkMutable();
            return super.retainAll(elements);
         default:
            this.map.checkMutable();
            return super.retainAll(elements);
      }
   }
}
