/*
 * Brings up a headless engine for background polling. It prepares the primary EngineManager,
 * builds a HeadlessEngine and publishes it through engineRef. It then wires platform services with
 * the caller's extras, result holder and latch, and runs the "welbelixNoticePoll" entrypoint from
 * the configured bundle path. The constructor only stores the five shared objects, and all of the
 * work happens in run.
 */
package headless;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.platform.k_2;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import loader.Dispatcher;

import dart.PollChannel;

import engine.HeadlessEngine;

import loader.EngineManager;

import app.welbelix.util.WelbelixUtils;

/**
 * Runs on the main looper to bring up a headless engine and start the "welbelixNoticePoll"
 * entrypoint. The latch is handed on to the platform services, and the failure path below also
 * releases it.
 */
public final class HeadlessEngineStarter implements Runnable {
    @NonNull
    public final Context context;
    @NonNull
    public final AtomicReference<HeadlessEngine> engineRef;
    @NonNull
    public final Map<String, Object> extras;
    @NonNull
    public final AtomicReference resultRef;
    @NonNull
    public final CountDownLatch readyLatch;

    public HeadlessEngineStarter(@NonNull Context context, @NonNull AtomicReference<HeadlessEngine> engineRef, @NonNull Map<String, Object> extras, @NonNull AtomicReference resultRef, @NonNull CountDownLatch readyLatch) {
        this.context = context;
        this.engineRef = engineRef;
        this.extras = extras;
        this.resultRef = resultRef;
        this.readyLatch = readyLatch;
    }

    @Override
    public final void run() {
        Context appContext = this.context;
        AtomicReference<HeadlessEngine> engineHolder = this.engineRef;
        Map<String, Object> extraValues = this.extras;
        AtomicReference resultHolder = this.resultRef;
        CountDownLatch countDownLatch = this.readyLatch;
        try {
            EngineManager engineManager = Dispatcher.getInstance().primary;
            // Both manager steps finish before the engine is built, and the entrypoint below reads
            // its bundle path from engineManager.config.
            engineManager.initialize(appContext);
            engineManager.ensureReady(appContext, null);
            HeadlessEngine engine = new HeadlessEngine(appContext, null, new k_2(), true, false);
            // The engine is published before the services are registered, so engineRef already
            // holds it by the time the latch is handed on.
            engineHolder.set(engine);
            WelbelixUtils.registerPlatformServices(appContext, engine, extraValues, resultHolder, countDownLatch);
            engine.executor.executeEntrypoint(new PollChannel(engineManager.config.bundlePath, "welbelixNoticePoll"), null);
        } catch (Throwable th) {
            Log.e("WelbelixHeadless", "движок не поднялся: " + th.getClass().getSimpleName());
            countDownLatch.countDown();
        }
    }

}
