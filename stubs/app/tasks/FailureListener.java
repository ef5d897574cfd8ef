// Stand-in for Play services' OnFailureListener.
package app.tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
