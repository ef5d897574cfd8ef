/*
 * Routes two bridge methods, an app listing and an app icon render, onto one shared background
 * thread, and leaves every other method name to the caller. dispatch reads and clamps the
 * arguments, then queues a BackgroundTask or DispatchTask on executor. Those tasks call loadApps
 * or renderIcon and post the result back through mainHandler, so the ResultCallback is invoked on
 * the main looper and never on the caller's thread. Because the executor has a single worker,
 * requests run one at a time in submission order.
 */
package app.thread;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import channel.ResultCallback;

import collections.CollectionUtils;
import collections.MapUtils;
import kotlin.collections.CollectionsKt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import text.StringUtils;

import tuples.ValuePair;

import kotlin.ranges.RangesKt;

public abstract class AppsBridge {
   /**
    * A single worker means list and icon jobs never overlap. A slow icon render therefore delays
    * any queued listing. Threads come from NamedThreadFactory kind 0, so they are daemon threads.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
   /**
    * Bound to the main looper, so anything posted here, including result callbacks, runs on the
    * main thread.
    */
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());

   // Returns false when the method is not handled here.
   public static boolean dispatch(String method, Map args, Context context, ResultCallback callback) {
      // Tasks keep the application context rather than the context passed in, since they outlive
      // this call.
      Context appContext = context.getApplicationContext();
      boolean isList = method.equals("apps.list");
      Executor executor = AppsBridge.executor;
      if (isList) {
         executor.execute(new BackgroundTask(appContext, callback, 0));
      } else {
         if (!method.equals("apps.icon")) {
            return false;
         }
         // Missing args, a missing key or a value of the wrong type all become null, which
         // renderIcon later answers with a null icon.
         Object packageArg = args == null ? null : args.get("package");
         String packageName = packageArg instanceof String ? (String)packageArg : null;
         Object sizeArg = args == null ? null : args.get("size");
         Number size = sizeArg instanceof Number ? (Number)sizeArg : null;
         // Size defaults to 96 and is clamped to 16..192, for example 500 becomes 192, 8 becomes
         // 16, and 48.7 truncates to 48.
         int iconSize = RangesKt.coerceIn(size != null ? size.intValue() : 96, 16, 192);
         // The clamped size travels in DispatchTask's int slot, which kind 0 reads as the icon
         // size.
         executor.execute(new DispatchTask(appContext, packageName, iconSize, callback, 0));
      }
      // True only says the method was accepted; the result arrives later through the callback.
      return true;
   }

   // Draws the app's icon into a square PNG of the given size.
   public static byte[] renderIcon(int size, Context context, String packageName) {
      // A null or empty package name, or an unknown package, yields null rather than an exception.
      if (packageName != null && packageName.length() != 0) {
         Drawable icon;
         try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
         } catch (PackageManager.NameNotFoundException e) {
            return null;
         }

         Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
         try {
            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the full square scales the drawable to fill it, whatever its
            // intrinsic size.
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
         } finally {
            // Recycling in finally frees the bitmap even when drawing or compressing throws; the
            // byte array is already built before this runs.
            bitmap.recycle();
         }
      }
      return null;
   }

   // Lists launchable apps other than this one, sorted by label.
   public static ArrayList loadApps(Context context) {
      PackageManager packageManager = context.getPackageManager();
      ArrayList apps = new ArrayList<>();
      HashSet seen = new HashSet<>();
      Iterator categories = CollectionsKt.listOf(new String[]{"android.intent.category.LAUNCHER",
            "android.intent.category.LEANBACK_LAUNCHER"}).iterator();

      while (categories.hasNext()) {
         String category = (String)categories.next();
         List activities;
         try {
            // A failing query counts as no activities for that category, so one bad category does
            // not lose the other.
            activities = packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory(category), 0);
         } catch (Throwable e) {
            activities = CollectionsKt.emptyList();
         }

         for (ResolveInfo info : (List<ResolveInfo>)activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
               continue;
            }
            String packageName = activityInfo.packageName;
            // Skips this app and any package already seen, so a package found under both
            // categories is listed once with the first label found.
            if (packageName == null || packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
               continue;
            }
            // The label stays empty if loading it throws, and the second pass then falls back to
            // the package name.
            String label = "";
            try {
               label = activityInfo.applicationInfo.loadLabel(packageManager).toString();
            } catch (Throwable e) {
            }
            apps.add(new ValuePair(packageName, label));
         }
      }

      String ownPackage = context.getPackageName();
      LinkedHashMap labels = new LinkedHashMap<>();
      int size = apps.size();
      int i = 0;
      while (i < size) {
         ValuePair app = (ValuePair)apps.get(i);
         i++;
         String pkg = (String)app.first;
         String rawLabel = (String)app.second;
         if (pkg.length() == 0 || pkg.equals(ownPackage) || labels.containsKey(pkg)) {
            continue;
         }
         // Labels are trimmed, and a blank one becomes the package name, so "  " for package p is
         // listed as p.
         String label = StringUtils.trim(rawLabel).toString();
         if (label.length() == 0) {
            label = pkg;
         }
         labels.put(pkg, label);
      }

      Set entries = labels.entrySet();
      // Case-insensitive order by label; sortedWith is stable, so equal labels keep discovery
      // order.
      Iterable sorted = CollectionsKt.sortedWith(entries, new LabelComparator());
      ArrayList result = new ArrayList<>(CollectionUtils.sizeHint(sorted));
      Iterator iterator = sorted.iterator();
      while (iterator.hasNext()) {
         ValuePair[] pairs = new ValuePair[2];
         Map.Entry entry = (Map.Entry)iterator.next();
         // Each result element is a two-key map of package and label.
         pairs[0] = new ValuePair("package", entry.getKey());
         pairs[1] = new ValuePair("label", entry.getValue());
         result.add(MapUtils.mapOf(pairs));
      }
      return result;
   }
}
