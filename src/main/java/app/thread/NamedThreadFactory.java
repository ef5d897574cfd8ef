/*
 * Thread factory whose kind selects one of five fixed thread names. Every thread it makes is a
 * daemon, so none of them keeps the process alive.
 */
package app.thread;

import java.util.concurrent.ThreadFactory;

// Creates daemon threads whose name depends on the kind.
public final class NamedThreadFactory implements ThreadFactory {
   public final int kind;

   public NamedThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      Thread thread;
      switch (this.kind) {
         case 0:
            thread = new Thread(runnable, "nimbus-apps");
            thread.setDaemon(true);
            return thread;
         case 1:
            thread = new Thread(runnable, "nimbus-reach");
            thread.setDaemon(true);
            return thread;
         case 2:
            thread = new Thread(runnable, "nimbus-reach-t");
            thread.setDaemon(true);
            return thread;
         case 3:
            thread = new Thread(runnable, "nimbus-update-q");
            thread.setDaemon(true);
            return thread;
         // Any kind above 3 falls through to this last name.
         default:
            thread = new Thread(runnable, "nimbus-probe");
            thread.setDaemon(true);
            return thread;
      }
   }
}
