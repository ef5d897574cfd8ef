/*
 * Runs one of two jobs chosen by kind, with its four Object slots cast to the types that job
 * needs. Kind 0 cancels one work spec id on every scheduler, then asks Schedulers.scheduleWork to
 * schedule again from the database. Any other kind runs an update call through UpdateHelper and
 * posts the result to UpdateHelper.mainHandler.
 */
package app.work;

import android.content.Context;
import android.util.Log;


import app.download.UpdateHelper;

import d4.c_2;

import e4.x_2;

import java.util.List;
import java.util.Map;

import channel.ResultCallback;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first, second, third, fourth;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            // The casts expect the slots in this order, as ExecutionDispatcher supplies them; a
            // wrong type fails here with ClassCastException.
            List schedulers = (List) first;
            w0.j_2 workSpecId = (w0.j_2) second;
            n0.a_2 config = (n0.a_2) third;
            WorkDatabase database = (WorkDatabase) fourth;
            for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                scheduler.cancel(workSpecId.a);
            }
            Schedulers.scheduleWork(config, database, schedulers);
            return;
        }
        default: {
            String srcMethod = (String) first;
            Context appCtx = (Context) second;
            Map args = (Map) third;
            ResultCallback callback = (ResultCallback) fourth;
            Map r;
            try {
                // Any method name other than the three matched ones is handled as clearUpdates.
                if (srcMethod.equals("updates.downloadStart")) {
                    r = UpdateHelper.enqueueDownload(appCtx, args);
                } else if (srcMethod.equals("updates.downloadStatus")) {
                    r = UpdateHelper.getStatus(appCtx, args);
                } else if (srcMethod.equals("updates.install")) {
                    r = UpdateHelper.install(appCtx, args);
                } else {
                    r = UpdateHelper.clearUpdates(appCtx, args);
                }
            } catch (Throwable ex) {
                // Any Throwable becomes an ok=false result carrying the exception's simple class
                // name, so the callback is posted in the failure case as well.
                Log.w("AppUpdate", srcMethod + " отказал: " + ex.getClass().getSimpleName());
                r = x_2.Z(new c_2[] {
                        new c_2("ok", Boolean.FALSE),
                        new c_2("error", ex.getClass().getSimpleName())
                });
            }
            // The result is delivered on the main thread.
            UpdateHelper.mainHandler.post(new g3.g_2(callback, r, srcMethod, 4));
            return;
        }
        }
    }
}
