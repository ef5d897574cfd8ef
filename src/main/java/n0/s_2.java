package n0;

/** WorkManager's clock (androidx.work.Clock) under its shortened name. */
public interface s_2 {
}
