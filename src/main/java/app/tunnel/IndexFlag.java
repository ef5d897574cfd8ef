package app.tunnel;

/**
 * Both fields are final and fixed at construction.
 */
public final class IndexFlag {
    public final int index;
    public final boolean flag;

    public IndexFlag(int index, boolean flag) {
        this.index = index;
        this.flag = flag;
    }
}
