/*
 * Holds shutdown settings read once from a Google Tag Manager container at construction: three
 * on/off flags, three message texts and a link. Flags pass through readFlag, while the texts and
 * link are kept exactly as getString returns them. The class implements Serializable, and toString
 * prints every field, including the private featuresText.
 */
package com.sytanix.util;

import java.io.Serializable;

public final class ShutdownConfig implements Serializable {
    /**
     * Filled from the key shutdown_features_show.
     */
    public boolean disableFeatures;
    private String featuresText;
    public String bannerText;
    public String messageUrl;
    public boolean showBanner;
    public boolean showWarning;
    public String warningText;

    public ShutdownConfig(final com.google.android.gms.tagmanager.Container container) {
        this.disableFeatures = readFlag(container, "shutdown_features_show");
        this.showWarning = readFlag(container, "shutdown_warning_show_fix");
        this.showBanner = readFlag(container, "shutdown_banner_show");

        this.featuresText = container.getString("shutdown_features_message");
        this.warningText = container.getString("shutdown_warning_message");
        this.bannerText = container.getString("shutdown_banner_message");

        this.messageUrl = container.getString("shutdown_link");
    }

    /**
     * A flag is on only when the stored string is exactly "1"; "true", " 1", an empty string or
     * null all read as false.
     */
    private static boolean readFlag(final com.google.android.gms.tagmanager.Container container, final String key) {
        return "1".equals(container.getString(key));
    }

    @Override
    public final String toString() {
        return "ShutdownConfig{" + "disableFeatures=" + this.disableFeatures + ", showWarning=" +
            this.showWarning + ", showBanner=" + this.showBanner + ", featuresText='" +
            this.featuresText + '\'' + ", warningText='" + this.warningText + '\'' +
            ", bannerText='" + this.bannerText + '\'' + ", messageUrl='" + this.messageUrl + '\'' +
            '}';
    }
}
