/*
 * A plain holder with no logic; both fields stay null unless something assigns them.
 */
package co.brivalix.vast;

import java.util.List;

/**
 * A companion ad's trackers. Companions are not parsed, so none is ever built from a document.
 */
public class AdCompanion {
    public List<TrackingEvent> trackers;
    public ImpressionSource tracker;
}
