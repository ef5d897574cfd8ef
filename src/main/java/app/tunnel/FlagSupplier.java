package app.tunnel;

import d4.LazyValue;
import o4.Supplier;

/** Returns the lazily computed flag; both variants read the same value. */
public final class FlagSupplier implements Supplier {
	public final int variant;
	public final LazyValue source;

	public FlagSupplier(final LazyValue source, final int variant) {
		super();
		this.variant = variant;
		this.source = source;
	}

	@Override
	public final Object get() {
		// Both branches cast to Boolean; a non-Boolean from source throws ClassCastException.
		switch (variant) {
			case 0: {
				return (Boolean) source.get();
			}
			default: {
				return (Boolean) source.get();
			}
		}
	}
}
