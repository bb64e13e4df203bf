/*
 * Holds one blur check: the score, whether it was judged blurry, and the algorithm name. toString
 * prints the flag first, then the algorithm and score.
 */
package com.dranetra.receipt.detection.result;

public final class DetectionResult {

    public double score;
    public boolean blurry;
    public String algorithm;

    public DetectionResult (double score, boolean isBlurry, String algorithm) {
        this.score = score;
        this.blurry  = isBlurry;
        this.algorithm = algorithm;
    }

    @Override
    public final String toString () {
        return String.format("%s [algorithm: %s, score: %s]", blurry, algorithm, score);
    }
}
