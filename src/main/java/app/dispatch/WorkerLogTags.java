package app.dispatch;

import worker.WorkLogger;

/**
 * Тег лога воркера, отслеживающего ограничения.
 */
public abstract class WorkerLogTags {

  /** Тег лога делегирующего воркера. */
  public static final String TAG =
      WorkLogger.tagged("ConstraintTrkngWrkr");
}
