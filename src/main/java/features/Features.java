/*
 * Holds the telemetry feature, named CLIENT_TELEMETRY with version 1, and an array listing it.
 */
package features;

import app.common.Feature;

public final class Features {
    public static final Feature TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] TELEMETRY_FEATURES = {TELEMETRY};

    private Features() {
    }
}
