package co.brivalix.vast;

import co.brivalix.ads.AdEvent;
import co.brivalix.vast.creatives.LinearCreative;
import co.brivalix.vast.metadata.AppMetaData;
import co.brivalix.vast.elements.BillableEvent;
import co.brivalix.vast.elements.BrivalixScene;
import co.brivalix.vast.elements.NamedElement;

import java.util.Comparator;
import java.util.List;

/**
 * A helper class to track custom VAST object tracking
 */
public class VastAdTracker {
    /**
     * Public constants; nothing in this class reads them.
     */
    public static final String VAST_KEY = "YOUR_VAST_KEY";
    public static final String VAST_NAME = "VAST";
    
    private AdUnit ad;
    private List<AdCompanion> companions;
    private AppMetaData appMetaData;
    private LinearCreative linearCreative;
    private BillableEvent billableEvent;

    /**
     * Creates a new {@link VastAdTracker}
     *
     * @param ad         The {@link AdUnit} to track for
     * @param companions List of {@link AdCompanion}(s) for the Ad
     */
    public VastAdTracker(AdUnit ad, List<AdCompanion> companions) {
        this.ad = ad;
        this.companions = companions;

        // Both lookups run once, here, and are cached. The ad must be non-null with its elements
        // set. A missing element leaves the field null.
        this.appMetaData = (AppMetaData) this.getCreativeByType(AppMetaData.ELEMENT_NAME);
        this.billableEvent = (BillableEvent) this.getCreativeByType(BillableEvent.ELEMENT_NAME);
    }

    /**
     * Gets the {@link AdUnit} the tracker is tracking for
     *
     * @return
     */
    public AdUnit getAd() {
        return ad;
    }

    /**
     * Gets number of {@link AdCompanion}s
     *
     * @return
     */
    public int getCompanionCount() {
        return companions.size();
    }

    /**
     * Track the ad view event.
     *
     * @param event The {@link AdEvent} to track for
     */
    public void trackAdViewed(AdEvent event) { //Immediate track

        for (TrackingEvent t : getLinearCreative().immediateTrackers) {
            t.trackImmediate(event);
        }

        for (AdCompanion c : companions) {
            for (TrackingEvent t : c.trackers) {
                // Companion lists mix both kinds, so only immediate trackers fire here.
                // dispatchEvent skips these same trackers, so no tracker fires twice.
                if (t.isImmediate()) {
                    t.trackImmediate(event);
                }
            }
        }

        // The BillableEvent element is optional, so this step is skipped when the ad has none.
        if (billableEvent != null) {
            billableEvent.trigger(event);
        }
    }

    /**
     * Track start of ad
     *
     * @param event The {@link AdEvent} to track for
     */
    public void trackStart(AdEvent event) {
        // creativeView is dispatched before start, so creativeView trackers always fire first.
        dispatchEvent("creativeView", event);
        dispatchEvent("start", event);
    }

    /**
     * Track skip of ad
     *
     * @param event The {@link AdEvent} to track for
     */
    public void trackSkip(AdEvent event) {
        dispatchEvent("skip", event);
    }

    /**
     * Track completion of ad
     *
     * @param event The {@link AdEvent} to track for
     */
    public void trackComplete(AdEvent event) {
        dispatchEvent("complete", event);
    }

    /**
     * Track an event on the ad and its companions
     *
     * @param event The {@link AdEvent} to track for
     */
    public void trackAd(AdEvent event) {
        // Only this method tolerates a null ad, ad tracker or companion list.
        if (ad != null && ad.tracker != null) {
            ad.tracker.track(event);
        }

        if (companions != null) {
            for (AdCompanion c : companions) {
                c.tracker.track(event);
            }
        }
    }

    private void dispatchEvent(String eventName, AdEvent adEvent) {
        // pendingTrackers already holds only the non-immediate trackers, so matching the event
        // name is enough here.
        for (TrackingEvent te : getLinearCreative().pendingTrackers) {
            if (te.event.equals(eventName)) {
                te.track(adEvent);
            }
        }

        for (AdCompanion c : companions) {
            for (TrackingEvent te : c.trackers) {
                // Immediate companion trackers belong to trackAdViewed and are never dispatched by
                // name.
                if (te.isImmediate()) {
                    continue;
                }
                if (te.event.equals(eventName)) {
                    te.track(adEvent);
                }
            }
        }
    }

    /**
     * Gets {@link LinearCreative} for the Ad
     *
     * @return
     */
    public LinearCreative getLinearCreative() {
        // Cached on first call; later calls return this instance even if the ad's creative
        // changes.
        if (linearCreative == null) {
            linearCreative = (LinearCreative) ad.getCreative();
        }

        return linearCreative;
    }

    /**
     * Get {@link BrivalixScene} creative
     *
     * @return
     */
    public BrivalixScene getBrivalixScene() {
        // Returns the first element whose type matches exactly, or null when there is none.
        for (NamedElement creative : ad.elements) {
            if (creative.getType().equals(BrivalixScene.ELEMENT_NAME)) {
                return (BrivalixScene) creative;
            }
        }

        return null;
    }

    /**
     * Get {@link AppMetaData} creative
     *
     * @return
     */
    public AppMetaData getAppMetaData() {
        return appMetaData;
    }
    
    /**
     * Get {@link BillableEvent} creative
     *
     * @return
     */
    public BillableEvent getBillableEvent() {
        return billableEvent;
    }

    /**
     * Get appropriate {@link NamedElement} for the given type
     *
     * @param type Type of Creative to get
     * @return
     */
    public NamedElement getCreativeByType(String type) {
        // The first exact, case-sensitive type match wins; returns null when none match.
        for (NamedElement element : ad.elements) {
            if (element.getType().equals(type)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Orders ascending by sequence. Because the Comparator is raw, a non-VastAd argument throws
     * ClassCastException.
     */
    class SequenceComparator implements Comparator {
        public int compareSequence(VastAd a, VastAd b) {
            return Integer.compare(a.sequence, b.sequence);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareSequence((VastAd) a, (VastAd) b);
        }
    }
}
