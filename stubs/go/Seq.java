// Stand-in for the gomobile runtime's Seq: reference counting between Java proxies and Go objects (no Go here, so only counts).
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /** A Java proxy of a Go object, known to Go by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new ConcurrentHashMap<>();

    private Seq() {
    }

    public static void touch() {
    }

    /** Go keeps refnum alive while Java holds obj. */
    public static void incGoRef(int refnum, Object obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Java holds a Go reference through obj. */
    public static void trackGoRef(int refnum, Object obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static int goRefCount(int refnum) {
        return goRefs.getOrDefault(refnum, 0);
    }
}
