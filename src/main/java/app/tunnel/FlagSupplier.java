package app.tunnel;

import d4.LazyValue;
import kotlin.jvm.functions.Function0;

/** Returns the lazily computed flag; both variants read the same value. */
public final class FlagSupplier implements Function0 {
	public final int variant;
	public final LazyValue source;

	public FlagSupplier(final LazyValue source, final int variant) {
		super();
		this.variant = variant;
		this.source = source;
	}

	@Override
	public final Object invoke() {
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
