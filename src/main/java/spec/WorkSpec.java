package spec;

/** Minimal stand-in: the constraints tracker the WorkManager fragment app.work2.ConstraintsTracking takes. */
public interface WorkSpec {
}
