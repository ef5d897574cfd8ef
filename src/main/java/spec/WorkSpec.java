package spec;

/** Minimal stand-in: the constraints tracker the WorkManager fragment app.work.ConstraintsTracking takes. */
public interface WorkSpec {
}
