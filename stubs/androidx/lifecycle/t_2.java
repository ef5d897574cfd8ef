// Stand-in for the datatransport CCT backend's encoder holder: e is the encoder configuration.
package androidx.lifecycle;

public class t_2 {
    public Object e;
}
