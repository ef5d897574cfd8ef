package listeners;

/** Minimal type: a ConstraintController as CallbackRunner 12 asks it (isConstrained(value), reason()). */
public interface ConstraintCheck {
    boolean isConstrained(Object value);

    int reason();
}
