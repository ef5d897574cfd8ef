// Stand-in for Firebase Messaging's client: a random token for the app instance, kept until deleted, deleted on request.
package com.google.firebase.messaging;

import app.tasks.TaskResult;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A finished task whose result is the token, made on first request. */
    public TaskResult getToken() {
        String value;
        synchronized (this) {
            if (token == null) {
                byte[] id = new byte[16];
                byte[] secret = new byte[105];
                RANDOM.nextBytes(id);
                RANDOM.nextBytes(secret);
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                token = b64.encodeToString(id).substring(0, 22) + ":APA91b" + b64.encodeToString(secret);
            }
            value = token;
        }
        TaskResult task = new TaskResult();
        task.setResult(value);
        return task;
    }

    /** Forgets the token; the next getToken makes a new one. */
    public TaskResult deleteToken() {
        synchronized (this) {
            token = null;
        }
        TaskResult task = new TaskResult();
        task.setResult(null);
        return task;
    }

    public synchronized String currentToken() {
        return token;
    }
}
