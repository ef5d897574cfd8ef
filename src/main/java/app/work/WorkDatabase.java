package app.work;

import java.util.List;

/**
 * WorkManager's database as the fragments here call it: t() = workSpecDao, u() = workTagDao,
 * c / o / k = begin / mark successful / end a transaction.
 */
public abstract class WorkDatabase {
    public abstract w0.r_2 t();

    public abstract TagDao u();

    public abstract void c();

    public abstract void o();

    public abstract void k();

    /** e(id) = the tags of a work spec. */
    public interface TagDao {
        List<String> e(String id);
    }
}
