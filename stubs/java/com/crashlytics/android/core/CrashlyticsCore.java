package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' {@code CrashlyticsCore} (not served here): holds whether reporting
 * is disabled; nothing is reported either way.
 */
public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore{disabled=" + disabled + "}";
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
