/*
 * Kotlin's NoWhenBranchMatchedException, built empty or with a message and cause passed straight
 * through.
 */
package a0;

/** kotlin.NoWhenBranchMatchedException under its shortened name. */
public final class c_2 extends kotlin.NoWhenBranchMatchedException {
    public c_2() {
        super();
    }

    public c_2(String message, Throwable cause) {
        super(message, cause);
    }
}
