/*
 * The three outcomes an AdViewResult can report.
 */
package co.brivalix.ads;

/**
 * How an ad view ended.
 */
public enum AdStatus {
    AD_FINISHED,
    AD_SKIPPED,
    AD_ERROR
}
