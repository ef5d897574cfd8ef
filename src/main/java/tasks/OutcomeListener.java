package tasks;

/** Play tasks OnSuccessListener and OnFailureListener in one. */
public interface OutcomeListener {
    void onSuccess(Object result);

    void onFailure(Exception exception);
}
