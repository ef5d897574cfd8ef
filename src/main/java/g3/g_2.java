package g3;

import channel.ResultCallback;

/** Hands a reply to a method-channel result; posted to the main thread. kind 4: success(value). */
public final class g_2 implements Runnable {
    private final ResultCallback result;
    private final Object value;
    private final String method;
    private final int kind;

    public g_2(ResultCallback result, Object value, String method, int kind) {
        this.result = result;
        this.value = value;
        this.method = method;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.success(value);
    }
}
