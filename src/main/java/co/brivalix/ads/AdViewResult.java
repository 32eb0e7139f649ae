/*
 * Built when an ad view ends and handed through AdManager.OnAdFinished to Unity.
 */
package co.brivalix.ads;

/**
 * The outcome of one ad view, reported to Unity when the view ends.
 */
public class AdViewResult {
    /**
     * Whether the ad's billable event had fired.
     */
    public boolean billed;
    public AdStatus status;
    /**
     * Why the view ended, or null.
     */
    public String message;

    public AdViewResult(boolean billed, AdStatus status) {
        // With no reason given, message stays null.
        this(billed, status, null);
    }

    public AdViewResult(boolean billed, AdStatus status, String message) {
        this.billed = billed;
        this.status = status;
        this.message = message;
    }
}
