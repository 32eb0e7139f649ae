/*
 * Base class holding the name under which subclasses are configured and reported.
 */
package co.brivalix.analytics;

/**
 * An analytics event. The config looks events up by eventName.
 */
public class Event {
    public String eventName;
}
