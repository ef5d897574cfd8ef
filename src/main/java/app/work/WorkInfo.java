package app.work;

/** Minimal stand-in: the constraints state ConstraintListener receives. */
public class WorkInfo {
}
