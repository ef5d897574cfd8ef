/*
 * Runs one of seventeen callbacks chosen by kind, casting target and argument to the types that
 * branch expects, so one Runnable class can be queued on executors or attached as a future
 * listener. Values 0 to 15 each have their own branch, and any other value falls to the default
 * branch, which forwards foreground info into a settable future. The caller must pair kind with
 * matching target and argument types; a mismatch shows up as a ClassCastException when run()
 * executes, not at construction. Several branches complete or cancel futures, and kind 0 is the
 * listener that TaskRunner type 0 attaches to a delegate worker's startWork result.
 */
package app.dispatch;

import probe.ProbeState;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.util.Log;

import worker.ConstraintTrackingWorker;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import app.tunnel.StatusSnapshot;
import app.tunnel.VpnLog;

import app.work.NodeRef;
import app.work.WorkIdHolder;
import app.work.WorkWrapper;

import app.work.ConstraintState;
import app.work.ConstraintsMet;
import app.work.ConstraintsNotMet;

import messaging.MethodChannel;

import components.JournalSnapshot;
import components.LazyCollection;

import concurrent.FutureCore;

import control.WorkController;

import executors.ResultFuture;
import executors.ThreadSettings;

import flow.ReadResult;

import foreground.ForegroundTask;

import futures.SettableResult;

import messaging.IntentHandler;
import messaging.ResultSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import listenable.PendingResult;

import listeners.ConstraintCheck;
import listeners.ConstraintListener;

import model.MatchResult;
import model.StopTask;
import model.WorkKey;

import providers.ValueProvider;

import ru.welbelix.app.vpn.WelbelixVpnService;

import session.ProbeSession;

import tasks.PendingTask;

import worker.RetryResult;

/** Runnable, выполняющий над {@code target} и {@code argument} действие, выбранное по {@code kind}. */
public final class CallbackRunner implements Runnable {
  /**
   * Selects the branch of run(); each value expects its own target and argument types.
   */
  public final int kind;
  public final Object target;
  public final Object argument;

  public CallbackRunner(int kind, Object target, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        final ConstraintTrackingWorker worker = (ConstraintTrackingWorker) target;
        final PendingResult result = (PendingResult) this.argument;
        // Under the lock on worker.f: when g is set, h receives a RetryResult in place of the
        // delegate's outcome; otherwise h is linked to result through setFuture.
        synchronized (worker.f) {
          if (worker.g) {
            worker.h.getClass();
            worker.h.set(new RetryResult());
          }
          else {
            worker.h.setFuture(result);
          }
        }
        return;
      }
      case 1: {
        ((IntentHandler) target).handle((Intent) this.argument);
        return;
      }
      case 2: {
        final ResultSource source = (ResultSource) target;
        final PendingTask callback = (PendingTask) this.argument;
        // Any Exception from compute is routed into callback.task instead of escaping run();
        // Errors still propagate to the executor thread.
        try {
          callback.complete(source.compute());
        }
        catch (final Exception e) {
          callback.task.setException(e);
        }
        return;
      }
      case 3: {
        final JobService service = (JobInfoSchedulerService) target;
        final JobParameters params = (JobParameters) this.argument;
        // Passing false tells JobScheduler the job does not need to be rescheduled.
        service.jobFinished(params, false);
        return;
      }
      case 4: {
        final NodeRef registry = (NodeRef) target;
        final WorkKey event = (WorkKey) this.argument;
        // The size is read once under registry.lock, and every listener is told onExecuted(event,
        // false) in list order.
        synchronized (registry.lock) {
          final ArrayList listeners = registry.listeners;
          final int size = listeners.size();
          int index = 0;
          while (index < size) {
            Object listener = listeners.get(index);
            index++;
            ((app.work.ExecutionListener) listener).onExecuted(event, false);
          }
        }
        return;
      }
      case 5: {
        final WorkWrapper scheduler = (WorkWrapper) target;
        Future future = (PendingResult) this.argument;
        // Cancellation of the scheduler's own result future is passed on to the argument future,
        // with interruption allowed; any other state leaves the argument untouched.
        if (scheduler.resultFuture.value instanceof futures.Cancellation) {
          future.cancel(true);
        }
        return;
      }
      case 6: {
        final StopTask task = (StopTask) target;
        final WorkIdHolder workId = (WorkIdHolder) this.argument;
        ((MatchResult) task.handler).stopWork(workId, 3);
        return;
      }
      case 7: {
        final JournalSnapshot snapshot = (JournalSnapshot) target;
        final ValueProvider value = (ValueProvider) this.argument;
        // The provider is accepted only while delegate is still the shared emptyDelegate; a second
        // call reaches the fail branch. Handler and delegate are swapped under the snapshot lock,
        // and previous is null-checked by getClass() only after the swap, so a null handler throws
        // with the new delegate already installed.
        if (snapshot.delegate == JournalSnapshot.emptyDelegate) {
          final ProbeState previous;
          synchronized (snapshot) {
            previous = snapshot.handler;
            snapshot.handler = null;
            snapshot.delegate = value;
          }
          previous.getClass();
        }
        else {
          ProbeState.fail("provide() can be called only once.");
        }
        return;
      }
      case 8: {
        final LazyCollection holder = (LazyCollection) target;
        final ValueProvider value = (ValueProvider) this.argument;
        synchronized (holder) {
          // While values is null, the provider is queued in pending without being called; once
          // values exists, get() is called at once and its result added.
          if (holder.values == null) {
            holder.pending.add(value);
          }
          else {
            holder.values.add(value.get());
          }
        }
        return;
      }
      case 9: {
        final ThreadSettings config = (ThreadSettings) target;
        final Runnable task = (Runnable) this.argument;
        // The priority and, when non-null, the StrictMode policy are applied to the current thread
        // before task runs, and they are not restored afterwards, so they stay in effect on that
        // thread.
        android.os.Process.setThreadPriority(config.priority);
        final StrictMode.ThreadPolicy policy = config.policy;
        if (policy != null) {
          StrictMode.setThreadPolicy(policy);
        }
        task.run();
        return;
      }
      case 10: {
        final Callable callable = (Callable) target;
        final WorkController future = (WorkController) this.argument;
        try {
          final Object value = callable.call();
          final ResultFuture promise = (ResultFuture) future.result;
          // A null result is replaced by FutureCore.nullValue so a completed null differs from the
          // unset null; casValue from null succeeds only for the first completer, and complete
          // runs only on that success.
          final Object resolved = value == null ? FutureCore.nullValue : value;
          if (FutureCore.helper.casValue(promise, null, resolved)) {
            FutureCore.complete(promise);
          }
        }
        catch (final Exception e) {
          // Exceptions from call go to future.fail instead of escaping run().
          future.fail(e);
        }
        return;
      }
      case 11: {
        final MethodChannel sink = (MethodChannel) target;
        final Map payload = (Map) this.argument;
        try {
          // Sends payload as push.deliver with no reply callback; any Throwable, Errors included,
          // is logged by its class name alone, so payload contents do not reach the log.
          sink.send("push.deliver", payload, null);
        }
        catch (final Throwable t) {
          Log.w("NimbrelPush", "кадр не доехал до приложения: ".concat(t.getClass().getSimpleName()));
        }
        return;
      }
      case 12: {
        final Iterable items = (List) target;
        final ProbeSession session = (ProbeSession) this.argument;
        // session.state is read on each iteration. A checker that reports constrained yields
        // ConstraintsNotMet carrying its reason; otherwise the shared ConstraintsMet instance is
        // sent on the listener's channel.
        for (final ConstraintListener item : (Iterable<ConstraintListener>) items) {
          final Object value = session.state;
          final ConstraintCheck checker = item.check;
          final ConstraintState result = checker.isConstrained(value) ? new ConstraintsNotMet(checker.reason()) : ConstraintsMet.instance;
          final ReadResult reader = item.channel;
          reader.getClass();
          reader.send(result);
        }
        return;
      }
      case 13: {
        final String reason = (String) target;
        final WelbelixVpnService service = (WelbelixVpnService) this.argument;
        // The reason is logged at info level before the service is stopped.
        VpnLog.log("service: работа окончена (" + reason + ")", "info");
        service.stopServiceSafely();
        return;
      }
      case 14: {
        WelbelixVpnService.updateUnderlyingNetwork((WelbelixVpnService) target, (ConnectivityManager) this.argument);
        return;
      }
      case 15: {
        ((channel.ResultCallback) target).success(((StatusSnapshot) this.argument).toMap());
        return;
      }
      // Any kind not listed above lands here: a cancelled journal.future cancels the argument
      // future; otherwise the argument is linked through setFuture to the result of
      // getForegroundInfo().
      default: {
        final ForegroundTask journal = (ForegroundTask) target;
        final SettableResult future = (SettableResult) this.argument;
        if (journal.future.value instanceof futures.Cancellation) {
          future.cancel(true);
        }
        else {
          future.setFuture(journal.delegate.getForegroundInfo());
        }
        return;
      }
    }
  }
}
