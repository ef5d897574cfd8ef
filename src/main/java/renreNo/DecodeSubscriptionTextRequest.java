/*
 * Java proxy for a request object that lives on the Go side of a go.Seq bridge. The instance keeps
 * only a reference number, and each accessor is a native call that reads or writes the Go value.
 * Equality, hashing and text form use the current field values, so they change after setText or
 * setAge.
 */
package renreNo;

import go.Seq;

public final class DecodeSubscriptionTextRequest implements Seq.Proxy {
    static { RenreNo.touch(); }

    private final int refnum;

    /**
     * Adds a Go-side reference for this proxy and returns its number so it can be passed across
     * the bridge.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates a new Go object; the int constructor instead wraps an existing reference, and both
     * register this proxy with Seq tracking.
     */
    public DecodeSubscriptionTextRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public DecodeSubscriptionTextRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native String getText();
    public native void setText(String v);

    public native AgeDecryptConfig getAge();
    public native void setAge(AgeDecryptConfig v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextRequest)) {
            return false;
        }
        DecodeSubscriptionTextRequest that = (DecodeSubscriptionTextRequest)o;
        boolean eq = true;
        String thisText = getText();
        String thatText = that.getText();
        eq = eq && (thisText == null ? thatText == null : thisText.equals(thatText));
        AgeDecryptConfig thisAge = getAge();
        AgeDecryptConfig thatAge = that.getAge();
        // A null field equals only null, so two requests with no text and no age config compare
        // equal.
        eq = eq && (thisAge == null ? thatAge == null : thisAge.equals(thatAge));
        return eq;
    }

    @Override public int hashCode() {
        // Hashes the same two fields equals compares, keeping equal requests on equal hashes.
        return java.util.Arrays.hashCode(new Object[] {getText(), getAge()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextRequest").append("{");
        b.append("Text:").append(getText()).append(",");
        b.append("Age:").append(getAge()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
