/*
 * Blur check result for one receipt image, mapped to the keys "info", "is_blurry" and "method". It
 * can be filled by Jackson, by explicit values or from a DetectionResult. equals and hashCode
 * compare all three fields, so two results match only if score, flag and method all agree.
 */
package com.sytanix.json;

import com.dranetra.receipt.detection.result.DetectionResult;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BlurInfo {
    @JsonProperty("info")
    private double score;

    @JsonProperty("is_blurry")
    private boolean blurred;

    @JsonProperty("method")
    @Deprecated
    private String method;

    /**
     * Lets Jackson build this object, as in the expense metadata it is part of.
     */
    public BlurInfo() {
    }

    public BlurInfo(double score, boolean blurred, String method) {
        this.score = score;
        this.blurred = blurred;
        this.method = method;
    }

    /**
     * Copies score, blurry flag and algorithm name from the detector result.
     */
    public BlurInfo(DetectionResult detectionResult) {
        this.score = detectionResult.score;
        this.blurred = detectionResult.blurry;
        this.method = detectionResult.algorithm;
    }

    public boolean isBlurred() {
        return blurred;
    }

    @Deprecated
    public double getScore() {
        return score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlurInfo blurInfo = (BlurInfo) o;

        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hash below.
        if (Double.compare(blurInfo.score, score) != 0) return false;
        if (blurred != blurInfo.blurred) return false;
        if (method != null ? !method.equals(blurInfo.method) : blurInfo.method != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the 64 score bits into an int by XOR of the high and low halves, then mixes in the
        // flag and method with factor 31.
        temp = Double.doubleToLongBits(score);
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (blurred ? 1 : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
