/*
 * Holds a single w0.j_2 work id in a final field.
 */
package app.work;

public final class WorkIdHolder {

    public final w0.j_2 workId;

    public WorkIdHolder(w0.j_2 workId) {
        this.workId = workId;
    }

}
