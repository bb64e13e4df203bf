package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The values a push message passes in its "loc-args" JSON, filled into the localized text.
 * Absent values stay null.
 */
public class GCMLocalizationArgument {

    @JsonProperty("pushTypeCode")
    private String pushTypeCode;

    @JsonProperty("datetime")
    private String datetime;

    @JsonProperty("environment")
    private String environment;

    @JsonProperty("amount")
    private String amount;

    @JsonProperty("currency")
    private String currency;

    @JsonProperty("vendor")
    private String vendor;

    public String getPushTypeCode() {
        return pushTypeCode;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getVendor() {
        return vendor;
    }
}
