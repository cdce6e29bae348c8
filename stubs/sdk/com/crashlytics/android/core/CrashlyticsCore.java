// Stand-in for the Crashlytics SDK's CrashlyticsCore: the core kit with its "disabled" setting, reporting nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Core crash-reporting kit. Only the disabled flag is kept; nothing is reported either way.
 */
public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /** Builds a CrashlyticsCore. */
    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
