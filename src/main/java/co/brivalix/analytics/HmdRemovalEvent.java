/*
 * Records that the headset was removed, with or without a 3D position, and converts that into an
 * HMDRemoval analytics event whose data holds X, Y and Z only when a position was given.
 */
package co.brivalix.analytics;

/**
 * The player took the headset off, optionally at a position. Fills the "HMDRemoval" blob, which
 * stays empty without a position.
 */
public class HmdRemovalEvent extends Event implements AnalyticsSource {
    private final float[] position;

    public HmdRemovalEvent() {
        eventName = "HMDRemoval";
        position = null;
    }

    public HmdRemovalEvent(float x, float y, float z) {
        eventName = "HMDRemoval";
        position = new float[] {x, y, z};
    }

    @Override
    public AnalyticsEvent toAnalyticsEvent() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.eventName = eventName;
        event.type = "HMDRemoval";
        // A null position marks the no-argument constructor, and the blob is then sent with no
        // fields.
        if (position != null) {
            event.data.put("X", position[0]);
            event.data.put("Y", position[1]);
            event.data.put("Z", position[2]);
        }
        return event;
    }
}
