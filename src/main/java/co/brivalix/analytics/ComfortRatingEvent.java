/*
 * Carries a player's comfort score and free-text comment and converts them into a ComfortData
 * analytics event on request.
 */
package co.brivalix.analytics;

/**
 * The player's comfort rating from the game's comfort widget. Fills the "ComfortData" blob.
 */
public class ComfortRatingEvent extends Event implements AnalyticsSource {
    private final int rating;
    private final String comment;

    public ComfortRatingEvent(int rating, String comment) {
        eventName = "ComfortWidget";
        this.rating = rating;
        this.comment = comment;
    }

    @Override
    public AnalyticsEvent toAnalyticsEvent() {
        AnalyticsEvent event = new AnalyticsEvent();
        // The eventName routes the report to the ComfortWidget config entry, while the type names
        // the blob that the data fills.
        event.eventName = eventName;
        event.type = "ComfortData";
        event.data.put("Rating", rating);
        event.data.put("Comment", comment);
        return event;
    }
}
