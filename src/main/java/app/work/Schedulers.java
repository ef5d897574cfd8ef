/*
 * Reads work specs from WorkDatabase and hands them to schedulers. scheduleWork runs three queries
 * between workDatabase.c() and k(), and updateLastScheduled stamps the first two result lists with
 * the current time. One combined array then goes to limited schedulers, and the d() list goes to
 * the others.
 */
package app.work;


import java.util.ArrayList;
import java.util.List;

public abstract class Schedulers {
    public static final String TAG = androidx.work.Logger.tagWithPrefix("Schedulers");

    public static void updateLastScheduled(w0.r_2 workSpecDao, n0.s_2 runnable, ArrayList<w0.q_2> items) {
        // An empty list returns before reading the clock; otherwise every item gets the same
        // timestamp.
        if (!(items.size() > 0)) {
            return;
        }

        final long now = System.currentTimeMillis();
        for (w0.q_2 workSpec : items) {
            workSpecDao.m(now, workSpec.a_3);
        }
    }

    public static void scheduleWork(n0.a_2 config, final WorkDatabase workDatabase, final List<Scheduler> schedulers) {
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }

        final w0.r_2 workSpecDao = workDatabase.t();

        final ArrayList<w0.q_2> eligible;
        final ArrayList<w0.q_2> running;
        final List<w0.q_2> unscheduled;
        workDatabase.c();
        try {
            eligible = workSpecDao.f();
            updateLastScheduled(workSpecDao, config.c, eligible);
            running = workSpecDao.e(config.j);
            updateLastScheduled(workSpecDao, config.c, running);
            // The combined list holds the e(config.j) results first, followed by the f() results,
            // and this array is what limited schedulers receive.
            running.addAll(eligible);
            unscheduled = workSpecDao.d();
            workDatabase.o();
        } finally {
            // k() runs even if a query throws, while o() is reached only when all three queries
            // succeed; scheduling starts only after k().
            workDatabase.k();
        }

        if (running.size() > 0) {
            final w0.q_2[] eligibleArray = running.toArray(new w0.q_2[running.size()]);

            for (final Scheduler scheduler : schedulers) {
                if (scheduler.isLimited()) {
                    scheduler.schedule(eligibleArray);
                }
            }
        }

        if (unscheduled.size() > 0) {
            w0.q_2[] unscheduledArray = unscheduled.toArray(new w0.q_2[unscheduled.size()]);

            for (final Scheduler scheduler : schedulers) {
                if (!scheduler.isLimited()) {
                    scheduler.schedule(unscheduledArray);
                }
            }
        }
    }
}
