/*
 * Lets an object turn its own state into one AnalyticsEvent whenever asked.
 */
package co.brivalix.analytics;

/**
 * Something that fills a data blob of its own: the returned event's type names the blob.
 */
public interface AnalyticsSource {
    AnalyticsEvent toAnalyticsEvent();
}
