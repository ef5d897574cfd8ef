package workdata;

/** WorkManager's work spec DAO as the fragment reads it: the database it belongs to. */
public class WorkSpecStore {
    public final WorkDatabase database;

    public WorkSpecStore(WorkDatabase database) {
        this.database = database;
    }
}
