package ru.welbelix.app.push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import app.tasks.TaskResult;

/**
 * The Firebase Messaging side of push.* (built by PushPlugin through its no-argument constructor):
 * the instance's token and its deletion.
 */
public final class FirebaseBridge {
    public FirebaseBridge() {
    }

    /**
     * Requests the token; callback.invoke(token, null) on success, (null, "failed") on failure.
     * The callback answers only once, whichever comes first.
     */
    public static void fetchToken(Context context, final kotlin.jvm.functions.Function2<Object, Object, Object> callback) {
        TaskResult task = FirebaseMessaging.getInstance().getToken();
        task.addOnSuccessListener(token -> callback.invoke(token, null));
        task.addOnFailureListener(exception -> callback.invoke(null, "failed"));
    }

    /** Deletes the token, so the next request gets a new one. */
    public static void forgetToken(Context context) {
        FirebaseMessaging.getInstance().deleteToken();
    }
}
