package w0;

import java.util.ArrayList;
import java.util.List;

/**
 * WorkManager's work spec DAO under its shortened names: m marks specs scheduled, f / e / d read
 * the specs eligible for scheduling, k reads one spec.
 */
public interface r_2 {
    void m(long scheduledAt, String id);

    ArrayList<q_2> f();

    ArrayList<q_2> e(int limit);

    List<q_2> d();

    q_2 k(String id);
}
