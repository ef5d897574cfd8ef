// Stand-in for an unidentified library holder of a callback target.
package callbacks;

public final class CallbackHolder {
    public Object target;
}
