package controllers;

/** Minimal stand-in: a WorkManager constraint controller, as app.work.SimpleNameMapper names it. */
public abstract class WorkItem {
}
