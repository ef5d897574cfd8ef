/*
 * Background job that reuses four generic slots according to kind. For kind 0, first is a Context,
 * second a package name, count the icon size and third the ResultCallback. For any other kind,
 * first is a Provider, second a Request, third a completion Runnable and count the number of
 * attempts so far. Kind 0 posts its icon back to the main thread, while the delivery kind reports
 * success, retry or failure through the provider's own members.
 */
package app.thread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.d0;

import channel.ResultCallback;

import delivery.Provider;
import delivery.RetryAction;
import delivery.StoreAction;

import errors.NetworkException;


import queue.TaskQueue;

import transport.Request;

// Kind 0 renders an app icon, any other kind runs one delivery attempt.
public final class DispatchTask implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final int count;
   public final Object third;

    public DispatchTask(Object first, Object second, int count, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.count = count;
      this.third = third;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Object third = this.third;
      int count = this.count;
      Object second = this.second;
      Object first = this.first;
      switch (kind) {
         case 0:
            {
               Context context = (Context)first;
               String packageName = (String)second;
               ResultCallback callback = (ResultCallback)third;
               byte[] icon = null;
               try {
                  // A failing render leaves the icon null, so the callback gets null instead of
                  // bytes.
                  icon = AppsBridge.renderIcon(count, context, packageName);
               } catch (Throwable e) {
               }
               AppsBridge.mainHandler.post(new CallbackTask(callback, icon, 0));
               return;
            }
         default:
            {
               Provider provider = (Provider)first;
               Request request = (Request)second;
               Runnable onDone = (Runnable)third;
               TaskQueue runner = provider.runner;
               try {
                  TaskQueue store = provider.store;
                  // The store action runs through the guarded runner first, before connectivity is
                  // checked.
                  runner.runGuarded(new StoreAction(store, 1));
                  NetworkInfo activeNetworkInfo = ((ConnectivityManager)provider.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                  // With no active connected network, the attempt is handed to RetryAction instead
                  // of being sent.
                  if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                     provider.deliver(request, count);
                  } else {
                     runner.runGuarded(new RetryAction(provider, request, count));
                  }
               } catch (NetworkException e) {
                  d0 scheduler = provider.scheduler;
                  // A NetworkException passes the request to scheduler.o with the count raised by
                  // one, for example from 2 to 3, and false.
                  count++;
                  scheduler.o(request, count, false);
               } finally {
                  // onDone runs on every path, including when an exception other than
                  // NetworkException escapes run.
                  onDone.run();
               }
               return;
            }
      }
   }
}
