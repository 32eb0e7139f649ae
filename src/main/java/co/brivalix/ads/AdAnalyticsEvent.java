/*
 * Describes one ad happening for the analytics reports. Each constructor fixes the kind written to
 * the "Event" field and may add extras and a transaction; toAnalyticsEvent builds the
 * "AdEventData" blob from them. AnalyticsManager calls toAnalyticsEvent on its own thread when the
 * report is built. The current transaction and advertising id are therefore read at that point,
 * not when the event is made.
 */
package co.brivalix.ads;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.AnalyticsSource;
import co.brivalix.analytics.Event;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.ImpressionSource;
import co.brivalix.vast.TrackingEvent;

import java.util.Map;

/**
 * Every instance uses the event name "AdEvent". The specific kind is sent in the "Event" field.
 */
public class AdAnalyticsEvent extends Event implements AnalyticsSource {
    public static final String EVENT_NAME = "AdEvent";
    private Map<String, Object> extras;
    private String name;
    private AdTransactionDetails transaction;
    /**
     * Set by callers to override the device id; left null, the advertising id is used.
     */
    public String deviceId;

    public AdAnalyticsEvent(TrackingEvent evt) {
        eventName = EVENT_NAME;
        // The tracking event's own event name becomes the "Event" value.
        name = evt.event;
    }

    public AdAnalyticsEvent(ImpressionSource source) {
        eventName = EVENT_NAME;
        // The source is not read; the name is always "Impression".
        name = "Impression";
    }

    public AdAnalyticsEvent(String eventName) {
        // The argument becomes the "Event" value; the eventName field itself always stays
        // "AdEvent".
        this.eventName = EVENT_NAME;
        name = eventName;
    }

    public AdAnalyticsEvent(String eventName, Map<String, Object> extras) {
        this.eventName = EVENT_NAME;
        name = eventName;
        this.extras = extras;
    }

    public AdAnalyticsEvent(String eventName, Map<String, Object> extras, AdTransactionDetails transaction) {
        this.eventName = EVENT_NAME;
        name = eventName;
        this.extras = extras;
        this.transaction = transaction;
    }

    @Override
    public AnalyticsEvent toAnalyticsEvent() {
        // An explicit transaction wins over the current one. If neither exists, the placement,
        // transaction and ad ids are omitted.
        AdTransactionDetails details = transaction != null ? transaction :  BrivalixSDK.Ads.GetCurrentTransactionDetails();
        AnalyticsEvent rawEvent = new AnalyticsEvent();
        // AnalyticsManager fills a blob from this data only when the blob's name equals this type.
        rawEvent.type = "AdEventData";
        rawEvent.data.put("Event", name);
        if (details != null) {
            rawEvent.data.put("PlacementID", details.placementId);
            rawEvent.data.put("TransactionID", details.transactionId);
            // Left out while null, for example before the VAST document has been read.
            if (details.adId != null) {
                rawEvent.data.put("AdID", details.adId);
            }
        }
        // An explicit deviceId wins over the advertising id. If neither exists, DeviceID is
        // omitted.
        if (deviceId == null) {
            AdvertisingIdClient.AdInfo idInfo = BrivalixSDK.Ads.GetTrackingInfo();
            if (idInfo != null) {
                rawEvent.data.put("DeviceID", idInfo.getId());
            }
        } else {
            rawEvent.data.put("DeviceID", deviceId);
        }
        // Extras are written last, so an extra with the same key, such as "Event", replaces the
        // built-in value.
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object val = extras.get(key);
                rawEvent.data.put(key, val);
            }
        }
        return rawEvent;
    }
}
