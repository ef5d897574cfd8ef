/*
 * Runs one of ten actions chosen by type on a single target object, so callers can queue small
 * jobs as Runnables. The largest branch, type 0, drives a ConstraintTrackingWorker: it creates the
 * delegate worker named in its input, loads the JobSpec, starts constraint tracking, registers a
 * type 1 runner to cancel that tracking when h completes, and then either starts the delegate with
 * a CallbackRunner of kind 0 as the result listener or requests a retry. Other branches send
 * lifecycle events, save a string deque to SharedPreferences, finish a slow intent and destroy a
 * headless engine at most once.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.u_2;
import worker.CoroutineWorker;
import androidx.work.WorkerParameters;
import worker.ConstraintTrackingWorker;

import app.channel.ChannelHandler;
import app.work.JournalFiles;

import engine.EngineHolder;

import futures.ListenableResult;
import futures.SettableResult;

import messaging.TunnelState;
import messaging.UplinkMonitor;
import messaging.UplinkRestored;

import io.flutter.plugin.platform.k_2;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import concurrency.AppEvents;
import jobs.CoreAlive;

import model.JobSpec;
import model.SpecStore;

import queue.TaskQueue;
import engine.HeadlessEngine;

import tasks.ListenerExecutor;

import worker.BaseWorker;
import worker.OutputData;
import worker.FailureResult;
import worker.RetryResult;
import worker.WorkLogger;
import worker.WorkerCreator;

/** Runnable, выполняющий над {@code target} действие, выбранное по {@code type}. */
public final class TaskRunner implements Runnable {
  /**
   * Selects the branch of run(); values 0 to 8 have their own branch, and any other value uses the
   * default.
   */
  public final int type;
  public final Object target;

  public TaskRunner(int type, Object target) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0: {
        final ConstraintTrackingWorker worker = (ConstraintTrackingWorker) target;
        // Nothing is done once h already holds a cancellation.
        if ((worker.h.value instanceof futures.Cancellation)) {
          return;
        }
        final String className = worker.b.b.getString("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
        final WorkLogger log = WorkLogger.get();
        // A null or empty class-name argument ends the run with a FailureResult carrying empty
        // output.
        if (className == null || className.length() == 0) {
          log.error(WorkerLogTags.TAG, "No worker to delegate to.");
          final SettableResult completer = worker.h;
          completer.getClass();
          completer.set(new FailureResult(OutputData.empty));
          return;
        }
        final WorkerCreator factory = worker.b.e;
        final Context context = worker.a_3;
        final WorkerParameters params = worker.e;
        factory.getClass();
        // The created delegate is stored in worker.i before the null check, so the later startWork
        // call and the catch path read it from there.
        final BaseWorker delegate = (worker.i = WorkerCreator.createWorker(context, className, params));
        if (delegate == null) {
          log.debug(WorkerLogTags.TAG, "No worker to delegate to.");
          final SettableResult completer = worker.h;
          completer.getClass();
          completer.set(new FailureResult(OutputData.empty));
          return;
        }
        final JournalFiles journal = JournalFiles.getInstance(worker.a_3);
        final SpecStore dao = journal.database.workSpecDao();
        String workId = worker.b.a.toString();
        workId.getClass();
        // If no JobSpec is stored for this work id, the run fails instead of tracking constraints.
        final JobSpec workSpec = dao.findById(workId);
        if (workSpec == null) {
          final SettableResult completer = worker.h;
          completer.getClass();
          completer.set(new FailureResult(OutputData.empty));
          return;
        }
        final control.WorkController tracker = new control.WorkController(Objects.requireNonNull(journal.trackers));
        CoreAlive executor = (CoreAlive) journal.taskExecutor.backgroundExecutor;
        executor.getClass();
        AppEvents constraintsHandle = app.work.ConstraintsTracking.startTracking(tracker, workSpec, executor, worker);
        // The listener is registered before the constraint check, so tracking is cancelled
        // whichever way h is later completed.
        worker.h.addListener(new TaskRunner(1, constraintsHandle), new ListenerExecutor(1));
        if (tracker.areConstraintsMet(workSpec)) {
          log.debug(WorkerLogTags.TAG, "Constraints met for delegate ".concat(className));
          try {
            final BaseWorker delegate2 = worker.i;
            delegate2.getClass();
            final ListenableResult result = delegate2.startWork();
            result.getClass();
            // The delegate's result is forwarded into h by CallbackRunner kind 0 on worker.b.c,
            // which substitutes a retry when g is set.
            result.addListener(new CallbackRunner(0, worker, result), worker.b.c);
            return;
          }
          catch (final Throwable t) {
            final String tag = WorkerLogTags.TAG;
            final String message = app.hashing.HashUtil.concat("Delegated worker ", className, " threw exception in startWork.");
            // The stack trace is logged only when the logger level is DEBUG or lower.
            if (log.level <= Log.DEBUG) {
              Log.d(tag, message, t);
            }
            // The same rule as CallbackRunner kind 0 applies under the same lock: g set means
            // retry, otherwise failure with empty output.
            synchronized (worker.f) {
              if (worker.g) {
                log.debug(tag, "Constraints were unmet, Retrying.");
                SettableResult completer = worker.h;
                completer.getClass();
                completer.set(new RetryResult());
              }
              else {
                SettableResult completer = worker.h;
                completer.getClass();
                completer.set(new FailureResult(OutputData.empty));
              }
            }
          }
        }
        else {
          // Constraints that are unmet at start do not fail the work; they request a retry.
          log.debug(WorkerLogTags.TAG, "Constraints not met for delegate " + className + ". Requesting retry.");
          SettableResult completer = worker.h;
          completer.getClass();
          completer.set(new RetryResult());
        }
        return;
      }
      case 1: {
        ((AppEvents) this.target).cancel(null);
        return;
      }
      case 2: {
        final u_2 state = (u_2) this.target;
        final LifecycleRegistry registry = state.f;
        // ON_PAUSE is sent when b is 0, and c records it; ON_STOP then follows only if a is 0 and
        // c is set, so pause always comes before stop. With a = 0 and b = 0, both events fire in
        // one run and d becomes true.
        if (state.b == 0) {
          state.c = true;
          registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        if (state.a == 0 && state.c) {
          registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
          state.d = true;
        }
        return;
      }
      case 3: {
        final UplinkMonitor monitor = (UplinkMonitor) this.target;
        // Each entry is followed by the separator, the last one included: entries x and y with
        // separator ; are stored as x;y;. commit() writes synchronously while the deque lock is
        // held, so no entry changes mid-write.
        synchronized ((ArrayDeque) monitor.entries) {
          SharedPreferences.Editor editor = ((SharedPreferences) monitor.preferences).edit();
          String key = (String) monitor.key;
          StringBuilder builder = new StringBuilder();
          for (String entry : (ArrayDeque<String>) monitor.entries) {
            builder.append(entry);
            builder.append((String) monitor.separator);
          }
          editor.putString(key, builder.toString()).commit();
        }
        return;
      }
      case 4: {
        final TunnelState tunnel = (TunnelState) target;
        Log.w("FirebaseMessaging", "Service took too long to process intent: " + tunnel.intent.getAction() + " finishing.");
        // The intent's action is logged before completion is resolved with null.
        tunnel.completion.trySetResult(null);
        return;
      }
      case 5: {
        ((k_2) this.target).d(false);
        return;
      }
      case 6: {
        final UplinkRestored restored = (UplinkRestored) target;
        ((TaskQueue) restored.queue).enqueue(new ChannelHandler(6, restored));
        return;
      }
      case 7: {
        final CoroutineWorker worker = (CoroutineWorker) this.target;
        // worker.e is cancelled only when f holds a cancellation; any other state leaves e alone.
        if (worker.f.value instanceof futures.Cancellation) {
          worker.e.cancel(null);
        }
        return;
      }
      case 8: {
        ((EngineHolder) this.target).engine.jni.prefetchDefaultFontManager();
        return;
      }
      default: {
        final AtomicReference ref = (AtomicReference) this.target;
        try {
          // getAndSet(null) hands the engine to a single run; later runs see null and skip
          // destroy. A Throwable from destroy is logged by class name and swallowed, and the
          // reference stays cleared.
          HeadlessEngine engine = (HeadlessEngine) ref.getAndSet(null);
          if (engine != null) {
            engine.destroy();
          }
        }
        catch (Throwable t) {
          Log.w("NimbrelHeadless", "движок не погас: ".concat(t.getClass().getSimpleName()));
        }
        return;
      }
    }
  }
}
