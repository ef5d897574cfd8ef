/*
 * Delivers a finished result to a ResultCallback, meant to be posted to a main-thread handler.
 * Kinds 0 and default are used for app lists, icons and probe results; kind 1 for the identity
 * map.
 */
package app.thread;

import channel.ResultCallback;

// Kinds 0 and 2 ignore errors thrown by the callback.
public final class CallbackTask implements Runnable {
   public final int kind;
   public final ResultCallback callback;
   public final Object result;

    public CallbackTask(ResultCallback callback, Object result, int kind) {
      this.kind = kind;
      this.callback = callback;
      this.result = result;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            {
               ResultCallback callback = this.callback;
               Object result = this.result;
               try {
                  callback.onResult(result);
               } catch (Throwable e) {
               }
               return;
            }
         case 1:
            // An exception from the callback is not caught here and propagates out of run on the
            // posting thread.
            this.callback.onResult(this.result);
            return;
         case 2:
            {
               ResultCallback callback = this.callback;
               Object result = this.result;
               try {
                  callback.onResult(result);
               } catch (Throwable e) {
               }
               return;
            }
         default:
            this.callback.onResult(this.result);
            return;
      }
   }
}
