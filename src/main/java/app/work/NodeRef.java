package app.work;

import java.util.ArrayList;

/** WorkManager's processor as the fragments use it: its database and its execution listeners. */
public class NodeRef {
    public WorkDatabase workDatabase;
    public final Object lock = new Object();
    public final ArrayList listeners = new ArrayList();
}
