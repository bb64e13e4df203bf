/*
 * JSON metadata for an expense: a list, under the key "images", of per-image entries that each
 * pair a part name with its blur result. Both classes keep no-argument constructors so Jackson can
 * create them.
 */
package com.sytanix.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExpenseMetadata {
    @JsonProperty("images")
    private List<ImageInfo> imageInfos;

    public ExpenseMetadata() {
    }

    public ExpenseMetadata(List<ImageInfo> imageInfos) {
        this.imageInfos = imageInfos;
    }

    public List<ImageInfo> getImageInfos() {
        return imageInfos;
    }

    public void setImageInfos(List<ImageInfo> imageInfos) {
        this.imageInfos = imageInfos;
    }

    /**
     * Static nested class, so Jackson can build it without an enclosing ExpenseMetadata instance.
     */
    public static class ImageInfo {
        public ImageInfo() {
        }

        public ImageInfo(String partName, BlurInfo blurInfo) {
            this.partName = partName;
            this.blurInfo = blurInfo;
        }

        /**
         * Stored under "part_name"; which image part it names is decided by the caller.
         */
        @JsonProperty("part_name")
        private String partName;

        @JsonProperty("blur_info")
        private BlurInfo blurInfo;

        public String getPartName() {
            return partName;
        }

        public void setPartName(String partName) {
            this.partName = partName;
        }

        public BlurInfo getBlurInfo() {
            return blurInfo;
        }

        public void setBlurInfo(BlurInfo blurInfo) {
            this.blurInfo = blurInfo;
        }
    }
}
