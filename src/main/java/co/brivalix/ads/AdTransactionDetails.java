/*
 * Created fresh by each StartPreload; its fields fill in as the preload proceeds, and
 * AdAnalyticsEvent writes them into AdEventData.
 */
package co.brivalix.ads;

import co.brivalix.util.Stopwatch;

import java.util.UUID;

/**
 * Identifies one preload and the view of its ad in the analytics events.
 */
public class AdTransactionDetails {
    /**
     * The publisher id.
     */
    public String placementId;
    /**
     * New for each preload.
     */
    public String transactionId;
    /**
     * The VAST ad's id; null until the VAST document is read.
     */
    public String adId;
    /**
     * Started when the video starts loading.
     */
    public Stopwatch videoLoadStopwatch;

    public AdTransactionDetails(String placementId) {
        this.placementId = placementId;
        // A random UUID, so two transactions practically never share an id.
        transactionId = UUID.randomUUID().toString();
    }
}
