// Stand-in for Firebase's DelegatingScheduledExecutorService (obfuscated name): b is the delegate.
package q2;

import java.util.concurrent.ExecutorService;

public final class e_2 {
    public final ExecutorService b;

    public e_2(ExecutorService b) {
        this.b = b;
    }
}
