// Stand-in for the Callable behind Play services' Tasks.call: compute() gives the task result.
package messaging;

public interface ResultSource {
    Object compute() throws Exception;
}
