package ru.welbelix.app.poll;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

import app.welbelix.WelbelixUtils;

/**
 * The background notice poll (unique work "welbelix-notice-poll"). With a valid session it brings
 * up a headless engine that runs the Dart entrypoint "welbelixNoticePoll" with the session
 * snapshot as input, and ends with the outcome the Dart side reports: "success", "retry", or
 * anything else as a failure. The outcome is also the output under "result".
 */
public final class NoticePollWorker extends Worker {
    /** True while a poll runs; MainActivity clears it when it is destroyed. */
    public static volatile boolean running;

    public NoticePollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // One poll at a time; a second run while one is in flight has nothing to add.
        if (running) {
            return Result.success();
        }
        Context context = getApplicationContext();
        Map status = WelbelixUtils.getStatus(context);
        // Without a signed-in session there is nothing to poll for.
        if (!WelbelixUtils.isSessionValid(status)) {
            Log.i("WelbelixPoll", "нет сессии, опрос пропущен");
            return Result.success();
        }
        running = true;
        String outcome;
        try {
            outcome = app.welbelix.util.WelbelixUtils.invokeOnMainAndWait(context, status);
        } finally {
            running = false;
        }
        Data output = new Data.Builder().putString("result", outcome).build();
        switch (outcome) {
            case "success":
                return Result.success(output);
            case "retry":
                return Result.retry();
            default:
                Log.w("WelbelixPoll", "опрос не удался: " + outcome);
                return Result.failure(output);
        }
    }
}
