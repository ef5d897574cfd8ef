package w0;

/** WorkManager's generational work id under its shortened name: a is the work spec id. */
public class j_2 {
    public final String a;

    public j_2(String workSpecId) {
        this.a = workSpecId;
    }
}
