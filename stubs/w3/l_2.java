// Stand-in for the Flutter engine's MethodChannel.MethodCallHandler under its shortened name (m = onMethodCall).
package w3;

import v3.i_2;
import w0.c_2;

public interface l_2 {
    void m(c_2 call, i_2 result);
}
