/*
 * Models one Tracking element. Callers split events with isImmediate: time-placed ones go through
 * trackImmediate, which compares playback time with a point derived from the owning creative's
 * durationSeconds, and all others fire by name through track. Both paths end in track, and its
 * single fired flag means each event pings and reports at most once, whichever path reaches it
 * first.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdAnalyticsEvent;
import co.brivalix.ads.AdEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.creatives.LinearCreative;

import org.w3c.dom.Node;

/**
 * A Tracking element of a linear creative. It fires at most once: its URL is pinged and the event
 * reported to analytics.
 */
public class TrackingEvent {
    /**
     * The VAST event name ("start", "firstQuartile", "progress", ...).
     */
    public String event;
    public String url;
    /**
     * The "offset" attribute of a progress event: "HH:MM:SS[.mmm]" or "NN%"; null when absent.
     */
    private String offset;
    private LinearCreative creative;
    /**
     * This flag is shared by track and trackImmediate, so a call through either path blocks the
     * other.
     */
    private boolean fired = false;

    /**
     * The context (the ad the creative belongs to) is not needed at firing time. Offsets are read
     * only when playback is checked, so the creative's Duration may follow its TrackingEvents.
     */
    public TrackingEvent(Node node, AdUnit context, LinearCreative creative) {
        event = AttributeReader.getString(node, "event");
        url = node.getTextContent().trim();
        offset = AttributeReader.getString(node, "offset");
        this.creative = creative;
    }

    /**
     * Time-placed events: the quartiles and a progress event with an offset. They fire through
     * trackImmediate, all others by name through track.
     */
    public boolean isImmediate() {
        // A progress event without an offset has no point in time, so it is not immediate and
        // fires only by name.
        if ("progress".equals(event))
            return offset != null;
        return "firstQuartile".equals(event) || "midpoint".equals(event) || "thirdQuartile".equals(event);
    }

    /**
     * Fires once playback has reached the event's point.
     */
    public void trackImmediate(AdEvent adEvent) {
        // The fired check comes first, so getPointSeconds is skipped once the event has fired. For
        // example, with a 4 s creative, firstQuartile's point is 1.0 s, so an elapsed time of 1.1
        // s fires it.
        if (!fired && adEvent.getElapsedSeconds() >= getPointSeconds())
            track(adEvent);
    }

    /**
     * Pings the URL and reports the event; does nothing once it has fired.
     */
    public void track(AdEvent adEvent) {
        if (fired)
            return;
        // The flag is set before pinging, so the event is sent only once even if this call is
        // repeated.
        fired = true;
        UrlPinger.ping(url);
        BrivalixSDK.Analytics.track(new AdAnalyticsEvent(this));
    }

    /**
     * Quartiles are 25/50/75% of the creative's duration; a progress offset is a time or a
     * percentage of that duration.
     */
    private float getPointSeconds() {
        // The duration is read at call time rather than in the constructor, so it reflects the
        // creative's Duration once parsing has finished.
        switch (event) {
            case "firstQuartile":
                return creative.durationSeconds * 0.25f;
            case "midpoint":
                return creative.durationSeconds * 0.5f;
            case "thirdQuartile":
                return creative.durationSeconds * 0.75f;
            default:
                // This branch reads offset, so it must only be reached for a progress event whose
                // offset is non-null, which is the case isImmediate selects. A percentage scales
                // the duration: "25%" of a 4 s creative is 25 / 100 * 4 = 1.0 s.
                if (offset.contains("%"))
                    return Float.parseFloat(offset.replace("%", "").trim()) / 100f * creative.durationSeconds;
                // A clock offset is converted from milliseconds: "00:00:02.5" gives 2500 / 1000 =
                // 2.5 s.
                return AttributeReader.parseDuration(offset) / 1000f;
        }
    }
}
