package app.frames;

import android.content.Context;

import java.util.concurrent.Executor;

import androidx.profileinstaller.ProfileInstaller;

/**
 * ProfileInstaller.writeProfile as the startup chain calls it; defaultCallback ignores the
 * diagnostics. The forced-write flag is not public in androidx, a normal write is made.
 */
public final class ProfileWriter {
    public static final ProfileInstaller.DiagnosticsCallback defaultCallback = new ProfileInstaller.DiagnosticsCallback() {
        @Override
        public void onDiagnosticReceived(int code, Object data) {
        }

        @Override
        public void onResultReceived(int code, Object data) {
        }
    };

    private ProfileWriter() {
    }

    public static void writeProfile(Context context, Executor executor, ProfileInstaller.DiagnosticsCallback callback, boolean forceWriteProfile) {
        ProfileInstaller.writeProfile(context, executor, callback);
    }
}
