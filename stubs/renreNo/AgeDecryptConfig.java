// Stand-in for the Go core's AgeDecryptConfig struct proxy (gomobile): no fields are read here.
package renreNo;

import go.Seq;

public final class AgeDecryptConfig implements Seq.Proxy {
    private static int nextRefnum = 1;
    private final int refnum;

    public AgeDecryptConfig() {
        synchronized (AgeDecryptConfig.class) {
            refnum = nextRefnum++;
        }
        Seq.trackGoRef(refnum, this);
    }

    public AgeDecryptConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    @Override
    public int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
}
