package w0;

/** WorkManager's work spec under its shortened name: a_3 is its id. */
public class q_2 {
    public String a_3;
}
