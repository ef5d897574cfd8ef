/*
 * Turns PackageInstaller results for the app's update into log lines and DownloadStatus updates.
 * onReceive names the status with statusName and branches three ways: success is recorded, pending
 * user action launches the confirmation screen carried in the intent, and any other status is
 * explained by describeFailure. Every path logs through logUpdate, with the warning flag set on
 * failures.
 */
package ru.welbelix.app.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import app.hashing.HashUtil;

import androidx.core.content.IntentCompat;

import kotlin.jvm.internal.Intrinsics;

import app.download.DownloadStatus;

import app.tunnel.VpnLog;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "ru.welbelix.app.INSTALL_RESULT")) return;

        // A missing status extra is treated as the generic STATUS_FAILURE, which lands in the
        // failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        String name = statusName(status);
        String resultInfo;

        if (status == PackageInstaller.STATUS_SUCCESS) {
            resultInfo = " (установка завершена)";
            String message = "update_install result=" + name + resultInfo;
            logUpdate(message, false);
            // updateState takes a readable detail, a short result code and a success flag; success
            // passes an empty detail.
            DownloadStatus.INSTANCE.updateState("", name, true);
            return;
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent dialogIntent = prepareDialogIntent(intent);

            // DownloadStatus is left unchanged on this path; openInstallDialog logs the outcome
            // itself.
            if (dialogIntent != null) {
                openInstallDialog(context, dialogIntent, name);
                return;
            }

            // Without a confirmation intent the install cannot proceed, so it is reported as a
            // failure coded no_dialog.
            resultInfo = " (система не дала намерения подтверждения)";
            String message = "update_install result=" + "no_dialog" + resultInfo;
            logUpdate(message, true);
            String detail = "система не показала окно установки";
            String reason = "no_dialog";
            DownloadStatus.INSTANCE.updateState(detail, reason, false);
        } else {
            // Reached by every status except success and pending, including plain STATUS_FAILURE;
            // e.g. STATUS_FAILURE_STORAGE logs name storage with the not-enough-space text.
            String reason = describeFailure(status);
            resultInfo = " (установка не прошла — " + reason + ")";
            String message = "update_install result=" + name + resultInfo;
            logUpdate(message, true);
            DownloadStatus.INSTANCE.updateState(reason, name, false);
        }
    }

    /**
     * Maps a status to the short code logged and stored; unlisted values such as STATUS_FAILURE
     * fall to HashUtil.concat with a code_ prefix.
     */
    private static String statusName(int status) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: return "success";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            case PackageInstaller.STATUS_PENDING_USER_ACTION: return "pending";
            default: return HashUtil.concat(status, "code_");
        }
    }

    /**
     * Readable reason for the detail field; unlisted codes fall back to HashUtil.concat with a
     * prefix.
     */
    private static String describeFailure(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "установку заблокировала система";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "человек отказался";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "файл повреждён или подпись не та";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "конфликт с установленной версией";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "не хватило места";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "сборка не подходит устройству";
            default: return HashUtil.concat(status, "код ");
        }
    }

    /**
     * On API 33 and up the typed getParcelableExtra overload is used; older releases use the
     * untyped call.
     */
    private static Intent prepareDialogIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void openInstallDialog(Context context, Intent dialogIntent,
                                          String name) {
        try {
            // The receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);

            String resultInfo = " (показан системный диалог установки)";
            String message = "update_install result=" + name + resultInfo;
            logUpdate(message, false);
        } catch (Throwable t) {
            String errorName = t.getClass().getSimpleName();
            String problem = "окно установки не открылось";

            String resultInfo = " (диалог установки не открылся, " + errorName + ")";
            String message = "update_install result=" + "no_dialog" + resultInfo;
            logUpdate(message, true);
            DownloadStatus.INSTANCE.updateState(problem, "no_dialog", false);
        }
    }

    public static void logUpdate(String line, boolean warn) {
        if (warn) {
            Log.e("WelbelixUpdate", line);
        } else {
            Log.i("WelbelixUpdate", line);
        }
        // A failure inside VpnLog is swallowed so logging cannot break install handling; logcat
        // has already received the line.
        try {
            VpnLog.log(line, warn ? "error" : "info");
        } catch (Throwable ignored) {
        }
    }
}
