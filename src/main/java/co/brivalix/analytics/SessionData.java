/*
 * Stamps the start time at construction and the end time when markEnd is called, and builds a
 * SessionData event from the two on request.
 */
package co.brivalix.analytics;

/**
 * The play session: starts when constructed (at the SDK start) and ends at markEnd(). Fills the
 * "SessionData" blob with times in milliseconds; end and duration only once ended.
 */
public class SessionData implements AnalyticsSource {
    private final long start = System.currentTimeMillis();
    /**
     * Zero means not yet ended; the field is volatile so that a markEnd on one thread is seen by
     * toAnalyticsEvent on another.
     */
    private volatile long end;

    public void markEnd() {
        end = System.currentTimeMillis();
    }

    @Override
    public AnalyticsEvent toAnalyticsEvent() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.type = "SessionData";
        event.data.put("Start", start);
        if (end != 0) {
            event.data.put("End", end);
            // For example, start 1000 and end 61000 give Duration 60000.
            event.data.put("Duration", end - start);
        }
        return event;
    }
}
