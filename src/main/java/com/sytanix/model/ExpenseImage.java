package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One image of an expense as the server returns it (GET /expenses/{id}/image): the content is
 * Base64 text.
 */
public class ExpenseImage {

    @JsonProperty("content")
    private String content;

    @JsonProperty("mimeType")
    private String mimeType;

    @JsonProperty("imageOrder")
    private int imageOrder;

    public String getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getImageOrder() {
        return imageOrder;
    }
}
