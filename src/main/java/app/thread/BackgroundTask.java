/*
 * Runs one background job chosen by kind and hands its result to the caller's callback on the main
 * thread. Each job turns its own failures into a fallback value, so the callback still gets a
 * result rather than an exception. The jobs cover the app list, a device identity map, a network
 * probe and a status snapshot. Two of them also write shared static state: the identity job fills
 * IdentityProvider.cache, and the snapshot job reads and writes SnapshotLoader.cached and waits on
 * SnapshotLoader.loadThread.
 */
package app.thread;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import app.dispatch.CallbackRunner;

import channel.ResultCallback;

import kotlin.collections.CollectionsKt;
import collections.MapUtils;

import app.vpn.flags.IdentityProvider;

import java.util.Map;

import app.network.NetworkChecker;

import status.SnapshotLoader;
import app.tunnel.StatusSnapshot;

import text.StringUtils;

import tuples.ValuePair;

// Kind 0 lists launchable apps, 1 collects device identity, 2 runs the device probe,
// any other kind delivers the status snapshot.
public final class BackgroundTask implements Runnable {
   public final int kind;
   public final Context context;
   public final ResultCallback callback;

    public BackgroundTask(Context context, ResultCallback callback, int kind) {
      this.kind = kind;
      this.context = context;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            {
               Context context = this.context;
               ResultCallback callback = this.callback;
               Object result;
               try {
                  // Any failure in loadApps gives an empty list, so the callback always receives a
                  // list.
                  result = AppsBridge.loadApps(context);
               } catch (Throwable e) {
                  result = CollectionsKt.emptyList();
               }
               AppsBridge.mainHandler.post(new CallbackTask(callback, result, 0));
               return;
            }
         case 1:
            {
               Context context = this.context;
               ResultCallback callback = this.callback;
               String firstAbi = null;
               String rawAndroidId = null;
               try {
                  // A failed lookup leaves the id null, and it is then treated as empty.
                  rawAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
               } catch (Throwable e) {
               }

               String trimmedId;
               if (rawAndroidId != null) {
                  trimmedId = StringUtils.trim(rawAndroidId).toString();
               } else {
                  trimmedId = null;
               }

               String abi = "";
               if (trimmedId == null) {
                  trimmedId = "";
               }

               // Ignore the shared id reported by some devices.
               String androidId = trimmedId.length() == 0 || trimmedId.equalsIgnoreCase("9774d56d682e549c") ? "" : trimmedId;
               ValuePair androidIdPair = new ValuePair("androidId", androidId);

               MediaDrm drm = null;
               String widevineId;
               try {
                  // Opens a MediaDrm session for the scheme IdentityProvider.uuid; any failure
                  // while opening it or reading the property leaves the id empty.
                  drm = new MediaDrm(IdentityProvider.uuid);
                  byte[] uniqueId = drm.getPropertyByteArray("deviceUniqueId");
                  if (uniqueId.length == 0) {
                     widevineId = "";
                  } else {
                     // NO_WRAP: the encoded id contains no line breaks.
                     widevineId = Base64.encodeToString(uniqueId, Base64.NO_WRAP);
                  }
               } catch (Throwable e) {
                  widevineId = "";
               }

               // Released in its own try, so a failing release cannot change the id already read.
               if (drm != null) {
                  try {
                     if (Build.VERSION.SDK_INT >= 28) {
                        drm.release();
                     } else {
                        drm.release();
                     }
                  } catch (Throwable e) {
                  }
               }

               ValuePair widevinePair = new ValuePair("widevineId", widevineId);

               String release = Build.VERSION.RELEASE;
               if (release == null) {
                  release = "";
               }
               ValuePair releasePair = new ValuePair("release", release);

               Integer sdkInt = Build.VERSION.SDK_INT;
               ValuePair sdkIntPair = new ValuePair("sdkInt", sdkInt);

               String manufacturer = Build.MANUFACTURER;
               if (manufacturer == null) {
                  manufacturer = "";
               }
               ValuePair manufacturerPair = new ValuePair("manufacturer", manufacturer);

               String model = Build.MODEL;
               if (model == null) {
                  model = "";
               }
               ValuePair modelPair = new ValuePair("model", model);

               // Uses the first supported ABI, or an empty string when the list is null, empty or
               // starts with null.
               String[] abis = Build.SUPPORTED_ABIS;
               if (abis != null) {
                  if (abis.length != 0) {
                     firstAbi = abis[0];
                  }
                  if (firstAbi != null) {
                     abi = firstAbi;
                  }
               }

               // Every Build value that may be null has been replaced by an empty string, so the
               // map's eight values are all non-null; sdkInt is the boxed API level.
               Map identity = MapUtils.mapOf(androidIdPair, widevinePair, releasePair, sdkIntPair, manufacturerPair,
                     modelPair, new ValuePair("abi", abi), new ValuePair("brand", "nimbus"));
               // The cache is filled before posting, so code on the main thread sees it by the
               // time the callback runs.
               IdentityProvider.cache = identity;
               // Kind 1 callbacks are not wrapped in a catch, so an exception in the callback
               // escapes on the main thread.
               IdentityProvider.mainHandler.post(new CallbackTask(callback, identity, 1));
               return;
            }
         case 2:
            {
               Context context = this.context;
               ResultCallback callback = this.callback;
               Map result;
               try {
                  result = NetworkChecker.checkNetwork(context);
               } catch (Throwable e) {
                  // Any failure in the probe is reported as the error result built from
                  // probe_error.
                  result = NetworkChecker.errorResult("probe_error");
               }
               NetworkChecker.mainHandler.post(new CallbackTask(callback, result, 2));
               return;
            }
         default:
            {
               Context context = this.context;
               ResultCallback callback = this.callback;
               try {
                  // Give a running load a short time to finish first.
                  Thread loadThread = SnapshotLoader.loadThread;
                  if (loadThread != null) {
                     // Waits at most 1200 ms; if the load is still running after that, it carries
                     // on with whatever is cached.
                     loadThread.join(1200L);
                  }
               } catch (InterruptedException e) {
                  // Restores the interrupt flag that join cleared, then proceeds without waiting
                  // further.
                  Thread.currentThread().interrupt();
               }

               StatusSnapshot snapshot = SnapshotLoader.cached;
               if (snapshot == null) {
                  // With nothing cached, the snapshot is loaded on this thread and written back to
                  // the cache for later calls.
                  snapshot = SnapshotLoader.load(context);
               }
               SnapshotLoader.cached = snapshot;
               SnapshotLoader.mainHandler.post(new CallbackRunner(15, callback, snapshot));
               return;
            }
      }
   }
}
