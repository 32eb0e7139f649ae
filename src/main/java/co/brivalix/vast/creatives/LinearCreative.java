/*
 * Parses a VAST Linear element into a duration, tracking events and media files, then works out
 * the skip offset. Each tracker goes into trackers and also into exactly one of immediateTrackers
 * or pendingTrackers. VastAdTracker fires the immediate list when the ad is viewed and fires
 * pending ones whose event name matches in dispatchEvent. getMediaUrl and getMediaType choose a
 * media file by MIME-type preference.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.AdUnit;
import co.brivalix.vast.AttributeReader;
import co.brivalix.vast.MediaFile;
import co.brivalix.vast.TrackingEvent;
import co.brivalix.vast.VASTException;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinearCreative extends Creative {
    static final String LINEAR = "Linear";
    private static final String DURATION = "Duration";
    private static final String MEDIA_FILES = "MediaFiles";
    private static final String TRACKING_EVENTS = "TrackingEvents";
    private static final String MEDIA_FILE = "MediaFile";
    private static final String[] MIME_TYPES = new String[]{"video/mp4", "video/3gp", "video/webm"};

    public ArrayList<TrackingEvent> trackers;
    public ArrayList<TrackingEvent> pendingTrackers;
    public ArrayList<TrackingEvent> immediateTrackers;
    public ArrayList<MediaFile> mediaFiles;
    public int durationSeconds;
    public int skipOffsetSeconds;
    public AdUnit ad;
    public boolean hasSkipOffset;

    protected LinearCreative(Node element, AdUnit ad) throws VASTException {
        this.ad = ad;
        this.trackers = new ArrayList<>();
        this.pendingTrackers = new ArrayList<>();
        this.immediateTrackers = new ArrayList<>();
        this.mediaFiles = new ArrayList<>();

        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); ++i) {
            Node cNode = nodes.item(i);

            switch (cNode.getNodeName()) {
                case DURATION:
                    durationSeconds = AttributeReader.parseTime(cNode.getTextContent());
                    break;
                case TRACKING_EVENTS:
                    parseTrackings(cNode);
                    break;
                case MEDIA_FILES:
                    parseMediaFiles(cNode);
                    break;
            }
        }

        // Runs after the loop because a percentage offset needs durationSeconds, and Duration may
        // appear after other children. For example, with skipoffset "25%" and a duration of 40
        // seconds, the offset is 10 seconds.
        parseSkipOffset(element);
    }

    private void parseTrackings(Node element) {
        NodeList trackings = element.getChildNodes();

        for (int j = 0; j < trackings.getLength(); j++) {
            Node c = trackings.item(j);
            if (c.getNodeName().equals("Tracking")) {
                // Each event is bound to the ad's trackingContext and to this creative.
                TrackingEvent trackingEv = new TrackingEvent(c, ad.trackingContext, this);
                trackers.add(trackingEv);

                if (trackingEv.isImmediate()) {
                    immediateTrackers.add(trackingEv);
                } else {
                    pendingTrackers.add(trackingEv);
                }
            }
        }
    }

    private void parseMediaFiles(Node element) throws VASTException {
        NodeList mediaFileNodes = element.getChildNodes();

        for (int i = 0; i < mediaFileNodes.getLength(); i++) {
            Node c = mediaFileNodes.item(i);
            if (c.getNodeName().equals(MEDIA_FILE)) {
                // A VASTException from MediaFile propagates out of the constructor and aborts
                // parsing of this creative.
                mediaFiles.add(new MediaFile(c));
            }
        }
    }

    private void parseSkipOffset(Node element) {
        String skipOffsetStr = AttributeReader.getString(element, "skipoffset");
        if (skipOffsetStr != null) {
            hasSkipOffset = true;
            if (skipOffsetStr.contains("%")) {
                // A percentage that is not numeric makes Float.parseFloat throw
                // NumberFormatException out of the constructor.
                float percent = Float.parseFloat(skipOffsetStr.replace("%", ""));
                // The cast truncates, so 33% of 10 seconds gives 3.3 and then 3.
                this.skipOffsetSeconds = (int) (percent / 100f * this.durationSeconds);
            } else {
                skipOffsetSeconds = AttributeReader.parseTime(skipOffsetStr);
            }
        } else {
            // Without the attribute, skipOffsetSeconds keeps its default of 0.
            hasSkipOffset = false;
        }
    }

    public String getMediaUrl() throws VASTException {
        //Get appropriate media files

        for (int i = 0; i < MIME_TYPES.length; i++) {
            // The outer loop is the preference order, so an mp4 anywhere in the list beats an
            // earlier webm. For files [webm, mp4], the mp4 URL is returned.
            String mimetype = MIME_TYPES[i];

            for (int j = 0; j < mediaFiles.size(); j++) {
                MediaFile mediaFile = mediaFiles.get(j);
                if (mediaFile.mimeType.equals(mimetype)) {
                    return mediaFile.url;
                }
            }
        }

        // Thrown when the list is empty or when no file's MIME type exactly matches any preferred
        // type.
        throw new VASTException("No creative found in linear element", null);
    }

    /**
     * Uses the same search as getMediaUrl, so it reports the type of the file that getMediaUrl
     * picks.
     */
    public String getMediaType() throws VASTException {
        //Get appropriate media files

        for (int i = 0; i < MIME_TYPES.length; i++) {
            String mimetype = MIME_TYPES[i];

            for (int j = 0; j < mediaFiles.size(); j++) {
                MediaFile mediaFile = mediaFiles.get(j);
                if (mediaFile.mimeType.equals(mimetype)) {
                    return mediaFile.mimeType;
                }
            }
        }

        throw new VASTException("No creative found in linear element", null);
    }
}
