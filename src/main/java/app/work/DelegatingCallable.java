/*
 * A Callable that runs one of two actions, chosen by kind, on the objects given to its
 * constructor.
 */
package app.work;


import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class DelegatingCallable implements Callable<Object> {
    public final int kind;
    public final Object target, first, second;

    public DelegatingCallable(Object target, Object first, Object second, int kind) {
        this.kind = kind; this.target = target; this.first = first; this.second = second;
    }

    @Override
    public final Object call() {
        switch (kind) {
        case 0: {
            NodeRef owner = (NodeRef) target;
            ArrayList ids = (ArrayList) first;
            String id = (String) second;
            WorkDatabase database = owner.workDatabase;
            // The ids list is filled as a side effect before the value of database.t().k(id) is
            // returned, so the caller reads both the list and the return value.
            ids.addAll(database.u().e(id));
            return database.t().k(id);
        }
        default: {
            q2.e_2 owner = (q2.e_2) target;
            Callable callable = (Callable) first;
            i3.c_2 completion = (i3.c_2) second;
            return owner.b.submit(new app.dispatch.CallbackRunner(10, callable, completion));
        }
        }
    }
}
