package model;

/** Minimal stand-in: the work spec the WorkManager fragments in app.work take. */
public interface JournalFiles {
}
