/*
 * Unchecked exception that carries the absent Feature. Its message is "Missing " followed by that
 * feature's string form.
 */
package app.gms;

import features.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final Feature missingFeature;

    public MissingFeatureException(Feature missingFeature) {
        this.missingFeature = missingFeature;
    }

    @Override
    public final String getMessage() {
        return "Missing " + this.missingFeature;
    }
}
