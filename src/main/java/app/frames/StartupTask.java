/*
 * Staged startup chain in which each step schedules the next: step 0 posts step 1 to the main
 * looper after about five seconds, step 1 hands step 2 to a one-thread executor, and step 2 writes
 * a profile through ProfileWriter. Any other step number instead reads the tunnel status into
 * VpnController.lastStatus. Every stage is a fresh StartupTask carrying the same context.
 */
package app.frames;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.concurrent.TaskExecutor;

import app.tunnel.VpnController;

public final class StartupTask implements Runnable {

    public final int step;

    public final Context context;

    /**
     * Entry constructor; it always starts at step 0 and keeps only the context.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.step = 0;
        this.context = context;
    }

    public StartupTask(Context context, int step) {
        this.step = step;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                // schedule step 1 on the main looper after a short random delay
                Context context = this.context;
                Handler handler;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = AsyncHandlers.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }

                // maxJitter is 1000, so jitter falls in 0..999 and step 1 runs 5000 to 5999 ms
                // later.
                int maxJitter = Math.max(1000, 1);
                Random random = new Random();
                int jitter = random.nextInt(maxJitter);
                handler.postDelayed(new StartupTask(context, 1), 5000 + jitter);
                break;
            case 1:
                // move step 2 off the main thread
                Context context2 = this.context;
                // Core size 0 and maximum 1 mean a single worker is started for the queued step
                // and no thread is kept once it goes idle.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        0,
                        1,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>());

                executor.execute(new StartupTask(context2, 2));
                break;
            case 2:
                TaskExecutor doTask = new TaskExecutor(1);
                ProfileWriter.writeProfile(this.context, doTask, ProfileWriter.defaultCallback, false);
                break;
            default:
                Context context3 = this.context;
                VpnController.lastStatus = VpnController.readStatus(context3);
                break;
        }
    }
}
