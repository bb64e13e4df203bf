package com.sytanix.dataservices;

/**
 * Pages that exist only behind a feature switch. None of them is shown by this build, so
 * CurrentPageDataService never reports one of them as current.
 */
public final class FeatureToggle {

    public enum Pages {
        EXPORT_PAGE
    }

    private FeatureToggle() {
    }
}
