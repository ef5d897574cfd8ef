package sql;

/** Room's RoomSQLiteQuery as the fragment calls it: acquire(argCount, sql), release(). */
public final class PooledQuery {
    public final String sql;
    public final int argCount;

    private PooledQuery(int argCount, String sql) {
        this.argCount = argCount;
        this.sql = sql;
    }

    public static PooledQuery acquire(int argCount, String sql) {
        return new PooledQuery(argCount, sql);
    }

    public void release() {
    }
}
