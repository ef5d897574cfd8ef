package n0;

/** WorkManager's configuration under its shortened name: c is the clock, j the scheduler limit. */
public class a_2 {
    public s_2 c;
    public int j;
}
