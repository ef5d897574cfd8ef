/*
 * Maps a key to the tags of the nodes at each position where the parallel keys list holds an equal
 * value, collapsing repeated tags while keeping first-seen order through a LinkedHashSet.
 */
package app.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class IndexFilter implements Function1 {
    public final List items;
    public final ArrayList keys;

    public IndexFilter(List items, ArrayList keys) {
        this.items = items;
        this.keys = keys;
    }

    // Returns the distinct tags of the nodes whose key equals the argument
    @Override
    public final Object invoke(Object key) {
        // Dereferencing the key and the items list makes a null argument or a null list fail with
        // NullPointerException before any work is done.
        key.getClass();
        List list = this.items;
        list.getClass();
        app.range.IntProgression intRange = new app.range.IntProgression(0, list.size() - 1, 1);
        ArrayList arrayList = new ArrayList();
        Iterator it = intRange.iterator();
        while (true) {
            app.range.IntRangeIterator intRangeIterator = (app.range.IntRangeIterator) it;
            if (intRangeIterator.hasRemaining) {
                Object next = intRangeIterator.next();
                int intValue = ((Number) next).intValue();
                // items and keys are read by the same index, so keys must have at least as many
                // entries as items. For example, keys [a, b, a] with key a selects indices 0 and
                // 2, and their node tags are then gathered.
                if (Intrinsics.areEqual(this.keys.get(intValue), key)) {
                    arrayList.add(next);
                }
            } else {
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    arrayList2.add(((TunnelNode) list.get(((Number) it2.next()).intValue())).tag);
                }
                return e4.l_2.W(new LinkedHashSet(arrayList2));
            }
        }
    }
}
