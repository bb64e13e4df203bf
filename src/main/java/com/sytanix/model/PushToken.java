/*
 * A write-only holder that callers fill through its setters and Jackson writes out by the JSON
 * names on the private fields. There are no getters, so those field annotations are what expose
 * the values. Any field left unset stays null.
 */
package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device's push registration as sent to the server under "pushToken".
 */
public class PushToken {

    @JsonProperty("pushToken")
    private String pushToken;

    @JsonProperty("deviceName")
    private String deviceName;

    @JsonProperty("deviceTypeCode")
    private String deviceTypeCode;

    @JsonProperty("osVersion")
    private String osVersion;

    @JsonProperty("userAgent")
    private String userAgent;

    @JsonProperty("deviceLocale")
    private String deviceLocale;

    @JsonProperty("appVersion")
    private String appVersion;

    /**
     * Like every setter here, this stores the value as given, with no check, so a null or empty
     * string is kept as is.
     */
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceTypeCode(String deviceTypeCode) {
        this.deviceTypeCode = deviceTypeCode;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDeviceLocale(String deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
