package model;

/** Minimal stand-in: the work spec the WorkManager fragments in app.work2 take. */
public interface JournalFiles {
}
