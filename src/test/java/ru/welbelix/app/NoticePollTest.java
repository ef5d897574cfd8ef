/*
 * Runs the background notice poll end to end. poll.schedule and poll.cancel on welbelix/platform
 * enqueue or cancel the unique work welbelix-notice-poll, and WorkManager runs NoticePollWorker,
 * which starts a headless engine whose Dart side the test plays. dartReports() hooks
 * DartExecutor.onEntrypoint so the poll's engine is recorded, fetches poll.input and answers
 * poll.done with a chosen outcome. settledWork() pumps the host until the work ends or waits for a
 * retry. onEntrypoint and NoticePollWorker.running are statics, so processEnds() resets both after
 * each test.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import engine.DartExecutor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import messaging.DartReply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welbelix.app.poll.NoticePollWorker;

/** poll.schedule / poll.cancel on the platform channel, the unique work, NoticePollWorker and its headless engine. */
@RunWith(RobolectricTestRunner.class)
public class NoticePollTest {
    private final AppHost host = new AppHost();
    /** The headless engine's executor and what its Dart entrypoint got from poll.input. */
    private final AtomicReference<DartExecutor> headless = new AtomicReference<>();
    /**
     * Stays null when no headless engine runs; the no-session and already-running tests check
     * exactly that.
     */
    private final AtomicReference<Object> input = new AtomicReference<>();

    /** A validated network, so the poll's CONNECTED constraint is met. */
    private void online() throws Exception {
        VpnHost.command(host, "system network wifi");
    }

    @After
    public void processEnds() {
        DartExecutor.onEntrypoint = null;
        NoticePollWorker.running = false;
    }

    private Map<?, ?> call(String method, Object args) {
        // Every platform call here must succeed; results that are not maps, such as the Boolean
        // from secure.write, come back as null.
        DartReply reply = host.call("welbelix/platform", method, args);
        assertEquals(method, "success", reply.kind);
        return reply.result instanceof Map ? (Map<?, ?>) reply.result : null;
    }

    private void signIn() throws Exception {
        online();
        // Stores the two values the poll input later carries as token and hwid; the no-session
        // test shows the token alone does not start an engine.
        call("secure.write", Map.of("key", "clientToken", "value", "tok-1"));
        call("secure.write", Map.of("key", "deviceId.v2", "value", "hw-1"));
    }

    /** The Dart entrypoint of the headless engine: reads its input, then reports outcome. */
    private void dartReports(Object outcome) {
        DartExecutor.onEntrypoint = executor -> {
            // An engine started with the main entrypoint is ignored, so only the poll's engine,
            // whose entrypoint the first test checks, is recorded.
            if ("main".equals(executor.entrypoint.dartEntrypointFunctionName)) {
                return;
            }
            headless.set(executor);
            // Calls poll.input first, as the Dart side would, and keeps its result for the
            // assertions on token and hwid.
            input.set(executor.messenger.invokeFromDart("welbelix/poll", "poll.input", null).result);
            executor.messenger.invokeFromDart("welbelix/poll", "poll.done", outcome);
        };
    }

    /** The poll's work once it has ended or has run and waits for a retry (up to 10 s). */
    private WorkInfo settledWork() throws Exception {
        // Wall-clock deadline; if it passes, the last state read is returned as it is.
        long end = System.currentTimeMillis() + 10_000;
        WorkInfo info;
        do {
            host.pump(20);
            List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("welbelix-notice-poll").get();
            // The newest WorkInfo is used, so a poll scheduled again after a cancel is judged by
            // its latest entry.
            info = infos.get(infos.size() - 1);
        } while (System.currentTimeMillis() < end && !info.getState().isFinished()
                && !(info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0));
        // The worker posts the engine's teardown before it returns; this runs it.
        host.pump(20);
        return info;
    }

    @Test
    public void scheduledPollRunsTheDartEntrypointAndEndsWithItsOutcome() throws Exception {
        signIn();
        dartReports("success");
        // Scheduling answers armed true once the work is enqueued.
        assertEquals(Collections.singletonMap("armed", true), call("poll.schedule", null));
        WorkInfo work = settledWork();
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertEquals("success", work.getOutputData().getString("result"));
        assertEquals("welbelixNoticePoll", headless.get().entrypoint.dartEntrypointFunctionName);
        assertEquals("tok-1", ((Map<?, ?>) input.get()).get("token"));
        assertEquals("hw-1", ((Map<?, ?>) input.get()).get("hwid"));
        // The poll handler is gone from the engine's messenger, which shows the engine was torn
        // down after the outcome.
        assertFalse("engine destroyed", headless.get().messenger.hasMethodHandler("welbelix/poll"));
        assertFalse(NoticePollWorker.running);
    }

    @Test
    public void retryAndOtherOutcomesEndTheWorkSo() throws Exception {
        signIn();
        // A map with result retry makes the worker ask for a retry: the work goes back to ENQUEUED
        // after one attempt.
        dartReports(Map.of("result", "retry"));
        call("poll.schedule", null);
        WorkInfo work = settledWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, work.getRunAttemptCount());
        // The waiting retry is cancelled so the next schedule runs at once, with an outcome text
        // that fails the work and is copied to result.
        call("poll.cancel", null);
        dartReports("http_503");
        call("poll.schedule", null);
        work = settledWork();
        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals("http_503", work.getOutputData().getString("result"));
    }

    @Test
    public void anOutcomeThatIsNoTextFailsThePollWithoutWaiting() throws Exception {
        signIn();
        // An Integer outcome is not text: the work ends FAILED at once with a fixed text as its
        // result, not enqueued for a retry.
        dartReports(42);
        call("poll.schedule", null);
        WorkInfo work = settledWork();
        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals("не ответил", work.getOutputData().getString("result"));
    }

    @Test
    public void withoutASessionNoEngineComesUp() throws Exception {
        online();
        dartReports("failure");
        call("secure.write", Map.of("key", "clientToken", "value", "tok-1"));
        // Only the token is stored: the work succeeds without starting an engine.
        call("poll.schedule", null);
        assertEquals(WorkInfo.State.SUCCEEDED, settledWork().getState());
        call("secure.write", Map.of("key", "deviceId.v2", "value", "hw-1"));
        call("secure.write", Map.of("key", "accountSignedOut", "value", "1"));
        // The device id is now stored too, but the signed-out flag also stops the engine, so the
        // work again succeeds with headless still null.
        call("poll.schedule", null);
        assertEquals(WorkInfo.State.SUCCEEDED, settledWork().getState());
        assertNull(headless.get());
    }

    @Test
    public void cancelDisarmsThePendingPoll() throws Exception {
        // offline (connected, not validated): the poll waits for a network
        call("poll.schedule", null);
        // cancel answers armed false, and the waiting work ends CANCELLED.
        assertEquals(Collections.singletonMap("armed", false), call("poll.cancel", null));
        assertEquals(WorkInfo.State.CANCELLED, settledWork().getState());
    }

    @Test
    public void aPollWhileOneRunsAddsNothingAndMainActivityEndingClearsTheFlag() throws Exception {
        signIn();
        dartReports("failure");
        // Pretends another poll is running: the scheduled work succeeds without starting an
        // engine.
        NoticePollWorker.running = true;
        call("poll.schedule", null);
        assertEquals(WorkInfo.State.SUCCEEDED, settledWork().getState());
        assertNull(headless.get());
        // Destroying MainActivity resets the running flag.
        host.activity.pause().stop().destroy();
        assertFalse(NoticePollWorker.running);
    }
}
