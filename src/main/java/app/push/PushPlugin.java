/*
 * Answers two method-channel calls about push tokens, backed by a FirebaseBridge that is built
 * lazily. Every call first needs appContext. That field is public and is also filled in by
 * initBridge. The bridge is built by reflection on the first attempt only, and later calls get the
 * cached result, including null. "push.token" replies with a map of token and reason: failures
 * give a null token with reason no_keys, no_gms or failed, and a started request replies through
 * PostingCallback on the main thread. "push.forget" replies with null success whatever happens,
 * after logging any error.
 */
package app.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tuple.Pair;

import collections.MapBuilder;

import kotlin.jvm.internal.Intrinsics;

import ru.welbelix.app.push.FirebaseBridge;

import channel.ResultCallback;

import codec.MatchResult;

import messaging.MethodChannel;
import messaging.MethodCallHandler;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PushPlugin implements MethodCallHandler {

    /**
     * Volatile, so a context written on one thread is seen by the thread that handles channel
     * calls.
     */
    public volatile static Context appContext;

    public static final PushPlugin INSTANCE=new PushPlugin();
    /**
     * Cached outcome of initBridge; stays null once construction has failed.
     */
    public static FirebaseBridge bridge;  // null — нет ключей или нет Firebase
    /**
     * Set before the first attempt, so construction is not repeated even when it fails.
     */
    public static boolean attempted;

    public volatile static MethodChannel registration;



    /**
     * Builds the failure reply, for example failureParams("no_gms") gives token null and reason
     * no_gms.
     */
    public static Map failureParams(String r) {
        Pair tokenPair=new Pair("token", null);
        Pair reasonPair=new Pair("reason", r);
        return MapBuilder.mapOf(tokenPair, reasonPair);
    }

    /**
     * Records the application context on first use, then returns the cached bridge after the first
     * attempt. On the first attempt a ClassNotFoundException is logged at info level and any other
     * Throwable at error level, and both leave the bridge null.
     */
    public static FirebaseBridge initBridge(Context ctx) {
        FirebaseBridge fb=null;

        if (appContext == null) {
            appContext= ctx.getApplicationContext();
        }
        if (PushPlugin.attempted) return bridge;
        PushPlugin.attempted=true;

        try {
            // lets the compiler accept the ClassNotFoundException handler below
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Building the instance reflectively lets any failure inside the constructor surface
            // as a Throwable caught below rather than reach the caller.
            Class<?> c=FirebaseBridge.class;
            Constructor<?> ctor=c.getDeclaredConstructor();
            fb= (FirebaseBridge) ctor.newInstance();
        } catch (ClassNotFoundException e) {
            Log.i("SamplePush", "ключей Firebase в сборке нет — пуши выключены");
        } catch (Throwable t) {
            Log.e("SamplePush", "мост Firebase не собрался: ".concat(t.getClass().getSimpleName()));
        }
        // Stored even when null, so a failed attempt is never retried.
        PushPlugin.bridge= fb;
        return fb;
    }



    @Override
    public final void onMethodCall(MatchResult call, ResultCallback result) {

        // Read once into a local, so the volatile field is not read again partway through the
        // call.
        Context ctx= appContext;
        // Without an application context neither call can run, so the call ends with a no_context
        // error.
        if(ctx == null) {
            result.error("no_context", "контекста приложения нет", null);
            return;
        }

        String methodName= call.method;
        switch(methodName){
            case "push.token":
                // token request
                FirebaseBridge bridge_= this.initBridge(ctx);

                // A null bridge means construction failed or was never possible, so the reply is
                // no_keys.
                if(bridge_ == null) {
                    result.success(failureParams("no_keys"));

                } else {

                    // Three states: TRUE when installed, FALSE when known to be missing, and null
                    // when the lookup failed some other way.
                    Boolean gmsInstalled = null;
                    try {
                        // checks that Google Play services are installed
                        String name="com.google.android.gms";

                        PackageManager pm=ctx.getPackageManager();
                        // getPackageInfo throws NameNotFoundException when the package is absent.
                        pm.getPackageInfo(name, 0);
                        gmsInstalled = Boolean.TRUE;

                    } catch(PackageManager.NameNotFoundException e) {
                        gmsInstalled = Boolean.FALSE;

                    } catch(Throwable e) {
                        // the state stays unknown and the token is requested anyway
                    }

                    // areEqual handles null, so only a confirmed absence gives no_gms; both TRUE
                    // and unknown go on to request the token.
                    if (Intrinsics.areEqual(gmsInstalled, Boolean.FALSE)) {
                        result.success(failureParams("no_gms"));
                    } else {
                        Looper looper= Looper.getMainLooper();
                        // The callback posts its reply to this main-thread handler, so the result
                        // is delivered on the main thread.
                        Handler mainHandler= new Handler(looper);

                        // The same flag is passed to PostingCallback. If fetchToken throws after
                        // the callback has already claimed the flag, the catch sends no second
                        // reply.
                        AtomicBoolean called=new AtomicBoolean(false);
                        try {
                            FirebaseBridge.fetchToken(ctx, new PostingCallback(called, mainHandler, result));
                        } catch(Throwable error) {
                            if (called.compareAndSet(false,true)) {
                                result.success(failureParams("failed"));
                            }
                            // Only the exception's simple class name is logged.
                            String name=error.getClass().getSimpleName();
                            Log.w("SamplePush", "токен не запрошен: ".concat(name));
                        }
                    }

                }
                break;

            case "push.forget":
                // forgetToken
                try {
                    // A null bridge simply skips forgetting; initBridge also records the context
                    // here if that has not happened yet.
                    FirebaseBridge bridge_f=this.initBridge(ctx);
                    if (bridge_f != null) {
                        FirebaseBridge.forgetToken(ctx);
                    }
                } catch(Throwable error) {
                    String name = error.getClass().getSimpleName();
                    Log.w("SamplePush", "токен не забылся: " + name);
                }

                // Success is sent whether or not forgetting worked.
                result.success( null);

                break;

            default:
                // Any other method name is reported as not implemented.
                result.notImplemented();
        }
    }
}
