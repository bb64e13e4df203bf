package com.sytanix.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Base of request bodies that carry the receipt image next to the expense, as
 * "images":[{"content":Base64,"mimeType":…,"imageOrder":1,"blurInfo":…}]. Only one image is ever
 * attached. Without an image, "images" is left out.
 */
public class ExpenseImageRequest {

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ImageData> images;

    public ExpenseImageRequest() {
    }

    /**
     * Replaces any image set before.
     */
    public void setImageData(ImageData imageData) {
        this.images = imageData == null ? null : Collections.singletonList(imageData);
    }

    /**
     * True when an image with content and MIME type is attached.
     */
    @JsonIgnore
    public boolean isValidPayload() {
        if (images == null || images.isEmpty()) {
            return false;
        }
        ImageData imageData = images.get(0);
        return imageData != null && imageData.content != null && imageData.content.length() > 0
                && imageData.mimeType != null && imageData.mimeType.length() > 0;
    }

    public static class ImageData {

        @JsonProperty("content")
        private String content;

        @JsonProperty("mimeType")
        private String mimeType;

        @JsonProperty("imageOrder")
        private int imageOrder;

        @JsonProperty("blurInfo")
        private BlurInfo blurInfo;

        public ImageData() {
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public void setImageOrder(int imageOrder) {
            this.imageOrder = imageOrder;
        }

        public void setBlurInfo(BlurInfo blurInfo) {
            this.blurInfo = blurInfo;
        }
    }
}
