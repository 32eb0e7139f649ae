/*
 * Holds an event name, a blob name in type, and the blob's values in a map that starts empty.
 */
package co.brivalix.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The values one source gives to one data blob (type).
 */
public class AnalyticsEvent {
    public String eventName;
    public String type;
    public Map<String, Object> data = new HashMap<>();
}
