// Stand-in for Play services' OnCompleteListener: dispose(task) is onComplete.
package app.tasks;

public interface CompletionListener {
    void dispose(TaskResult task);
}
