// Stand-in for the Flutter engine's MethodCall under its shortened name: d is the method, v(key) an argument.
package w0;

import codec.MatchResult;

public class c_2 extends MatchResult {
    public final String d;

    public c_2(String method, Object arguments) {
        super(method, arguments);
        this.d = method;
    }

    public <T> T v(String key) {
        return argument(key);
    }
}
