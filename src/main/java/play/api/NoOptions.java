/*
 * Options object with nothing configured, shared as INSTANCE; equals compares only constants, so
 * its result never depends on the other NoOptions' state.
 */
package play.api;

import java.util.Arrays;

import common.ObjectUtil;

/**
 * Опции со значениями по умолчанию.
 */
public final class NoOptions {

    public static final NoOptions INSTANCE = new NoOptions();

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof NoOptions
                && ObjectUtil.equal(null, null) && ObjectUtil.equal(null, null) && ObjectUtil.equal(null, null)
                && ObjectUtil.equal(null, null) && ObjectUtil.equal(null, null));
    }

    @Override
    public int hashCode() {
        // The array is fixed, so every instance returns the same hash.
        return Arrays.hashCode(new Object[]{
                false, false, null, false, false, null, null, null, null
        });
    }
}
