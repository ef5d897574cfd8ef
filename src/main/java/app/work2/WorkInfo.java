package app.work2;

/** Minimal stand-in: the constraints state ConstraintListener receives. */
public class WorkInfo {
}
