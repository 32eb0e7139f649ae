/*
 * Keeps running totals across every addSamples call and pushes the updated figures into the shared
 * blob after each batch, so the blob always covers all samples so far.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

/**
 * Sums up the performance samples Unity submits (e.g. frame times) into the "PerformanceData"
 * blob: count, mean, min and max of all samples so far, and the total dropped count.
 */
public class PerformanceReporter {
    private static final String BLOB = "PerformanceData";
    private int count;
    private double sum;
    /**
     * Both start at the extreme floats so the first sample replaces them; for example, batches
     * {16, 20} then {12} give min 12, max 20 and mean 48/3 = 16.
     */
    private float min = Float.MAX_VALUE;
    private float max = -Float.MAX_VALUE;
    private int dropped;

    public void addSamples(float[] samples, int dropped) {
        for (float sample : samples) {
            count++;
            sum += sample;
            min = Math.min(min, sample);
            max = Math.max(max, sample);
        }
        this.dropped += dropped;
        // BrivalixSDK.Analytics stays null until the SDK's background start builds it, so calling
        // addSamples before then throws NullPointerException.
        BrivalixSDK.Analytics.setBlobValue(BLOB, "Count", count);
        BrivalixSDK.Analytics.setBlobValue(BLOB, "Dropped", this.dropped);
        // Without samples there is no mean (and JSON has no NaN).
        if (count > 0) {
            BrivalixSDK.Analytics.setBlobValue(BLOB, "Mean", (float) (sum / count));
            BrivalixSDK.Analytics.setBlobValue(BLOB, "Min", min);
            BrivalixSDK.Analytics.setBlobValue(BLOB, "Max", max);
        }
    }
}
