package tasks;

/** Play tasks OnCanceledListener. */
public interface CancelListener {
    void onCanceled();
}
