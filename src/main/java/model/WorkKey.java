package model;

/** A WorkGenerationalId (w0.j_2) under the name CallbackRunner 4 casts it to. */
public class WorkKey extends w0.j_2 {
    public WorkKey(String workSpecId) {
        super(workSpecId);
    }
}
