// Stand-in for Play services' OnSuccessListener: onEvent(result) is onSuccess.
package app.tasks;

public interface SuccessListener {
    void onEvent(Object result);
}
