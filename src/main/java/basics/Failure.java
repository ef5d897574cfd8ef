package basics;

/**
 * The failed state of a kotlin Result as the stdlib keeps it internally (Result.Failure is not
 * public): the exception that the result carries.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
