package requests;

/** An unidentified library request type: reset(value, flag) clears it for reuse. */
public interface Request {
    void reset(Object value, boolean flag);
}
