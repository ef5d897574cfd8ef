package app.util;

import java.util.List;

/** kotlin listOf(elements) as NetworkMonitor spells it. */
public final class ProcessStats {
    public static List listOf(Object[] elements) {
        return e4.m_2.M(elements);
    }
}
