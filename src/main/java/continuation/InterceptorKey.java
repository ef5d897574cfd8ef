package continuation;

/** The context key of the continuation interceptor (ContinuationInterceptor.Key). */
public final class InterceptorKey {
    public static final InterceptorKey KEY = new InterceptorKey();

    private InterceptorKey() {
    }
}
