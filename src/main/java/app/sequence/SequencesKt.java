/*
 * Collects a sequence into a list whose container depends on the element count. No elements give
 * the shared empty list, one gives a singleton list, and more give an ArrayList.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import app.platform.CommonUtils;
import kotlin.sequences.Sequence;

public abstract class SequencesKt extends SequenceBase {
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }

        // Reading the first element before allocating avoids building an ArrayList for sequences
        // of zero or one element; the iterator is consumed only once.
        Object element = iterator.next();
        if (!iterator.hasNext()) {
            return CommonUtils.singletonListOf(element);
        }

        ArrayList result = new ArrayList();
        result.add(element);
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }

        return result;
    }
}
