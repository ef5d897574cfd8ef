package workdata;

import android.database.Cursor;

import sql.PooledQuery;

/** WorkManager's database as the CommonUtils fragments call it: t() the work spec store, b() the transaction check, m(query) a query. */
public abstract class WorkDatabase {
    public abstract WorkSpecStore t();

    public abstract void b();

    public abstract Cursor m(PooledQuery query);
}
