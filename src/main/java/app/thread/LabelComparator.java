package app.thread;

import java.util.Comparator;
import java.util.Map;

// Orders map entries by their string value, ignoring case.
public final class LabelComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      String label = (String)((Map.Entry)first).getValue();
      String otherLabel = (String)((Map.Entry)second).getValue();
      // Both values must be non-null Strings. loadApps supplies only trimmed, non-empty labels.
      return String.CASE_INSENSITIVE_ORDER.compare(label, otherLabel);
   }
}
