/*
 * Proxy for a Go-side response with a single text field; only a reference number lives in Java,
 * and getText and setText cross the bridge.
 */
package renreNo;

import go.Seq;

public final class DecodeSubscriptionTextResponse implements Seq.Proxy {
    static { RenreNo.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public DecodeSubscriptionTextResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * Wraps a reference already held by Go instead of allocating a new object.
     */
    public DecodeSubscriptionTextResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native String getText();
    public native void setText(String v);

    /**
     * Two responses are equal when both texts are null or both are equal strings, whatever their
     * refnum.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DecodeSubscriptionTextResponse)) {
            return false;
        }
        DecodeSubscriptionTextResponse that = (DecodeSubscriptionTextResponse)o;
        boolean eq = true;
        String thisText = getText();
        String thatText = that.getText();
        eq = eq && (thisText == null ? thatText == null : thisText.equals(thatText));
        return eq;
    }

    @Override public int hashCode() {
        // Hashes the text alone, so equal responses hash alike; a null text gives 31*1+0 = 31.
        return java.util.Arrays.hashCode(new Object[] {getText()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DecodeSubscriptionTextResponse").append("{");
        // Output looks like DecodeSubscriptionTextResponse{Text:abc,}, keeping a comma before the
        // closing brace.
        b.append("Text:").append(getText()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
