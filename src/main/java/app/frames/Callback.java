/*
 * Receiver of integer-coded payloads through dispatch, plus a flush operation.
 */
package app.frames;

public interface Callback {

    void dispatch(int code, Object payload);

    void flush();
}
