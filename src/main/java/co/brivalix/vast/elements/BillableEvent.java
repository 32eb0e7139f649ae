/*
 * Parses a billable-event node into ping URLs, a playback offset and billing fields, then fires
 * once when playback reaches that offset. The constructor reads the URL, OccursAt and BillingData
 * children. trigger is meant to be called again and again with playback events. The first call
 * that meets the offset pings every URL, reports a query built from the billing fields, and sets
 * fired so that later calls do nothing.
 */
package co.brivalix.vast.elements;

import co.brivalix.ads.AdEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.UrlPinger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Billable Event
 *
 * Pings its URLs and reports its billing data once playback reaches the given offset
 */
public class BillableEvent extends NamedElement {
    public static final String ELEMENT_NAME = "BillableEvent";

    private boolean fired = false;

    public List<String> urls = new ArrayList<>();
    /**
     * The OccursAt parsing sets exactly one of the two offsets to -1. With no OccursAt child, both
     * stay 0, so the seconds branch fires on the first event with elapsed time of zero or more.
     */
    public float offsetPercent;
    public float offsetSeconds;

    private boolean chargeFlag;
    private boolean eventFlag;
    private String ivValue;
    public String data;

    public BillableEvent(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            String nodeName = childNode.getNodeName();
            switch (nodeName) {
                case "URL":
                    urls.add(childNode.getTextContent().trim());
                    break;
                case "OccursAt":
                    String occursAtValue = childNode.getTextContent().trim();
                    // For example, "50%" gives offsetPercent 0.5 and offsetSeconds -1, while
                    // "12.5" gives offsetSeconds 12.5 and offsetPercent -1. Text that is not a
                    // number makes Float.parseFloat throw NumberFormatException out of the
                    // constructor.
                    if (occursAtValue.contains("%")) {
                        offsetPercent = Float.parseFloat(occursAtValue.replace("%", "")) / 100.f;
                        offsetSeconds = -1;
                    }
                    else {
                        offsetSeconds = Float.parseFloat(occursAtValue);
                        offsetPercent = -1;
                    }
                    break;
                case "BillingData":
                    NodeList billingNodes = childNode.getChildNodes();
                    for (int k = 0; k < billingNodes.getLength(); k++) {
                        Node billingNode = billingNodes.item(k);
                        String billingName = billingNode.getNodeName();
                        switch (billingName) {
                            case "ic":
                                // Only the exact trimmed text "1" sets the flag. Any other text,
                                // such as "true", leaves it false.
                                chargeFlag = billingNode.getTextContent().trim().equals("1");
                                break;
                            case "ie":
                                eventFlag = billingNode.getTextContent().trim().equals("1");
                                break;
                            case "iv":
                                ivValue = billingNode.getTextContent().trim();
                                break;
                            case "data":
                                data = billingNode.getTextContent().trim();
                                break;
                        }
                    }
                    break;
            }
        }

    }

    private String buildQuery() {
        // With ic set, ie unset, data "abc" and iv "7", the query is "?ic=1&ie=0&data=abc&iv=7".
        // data and iv are inserted as they are, and an unset one appears as the text null.
        String query = "?";
        query += chargeFlag ? "ic=1&" : "ic=0&";
        query += eventFlag ? "ie=1&" : "ie=0&";
        query += "data=" + data + "&";
        query += "iv=" + ivValue;

        return query;
    }

    public void trigger(AdEvent adEvent) {
        // A negative seconds offset means the event is placed by percentage of progress
        if (!fired &&
                (offsetSeconds < 0
                        ? !(adEvent.getProgress() < offsetPercent)
                        : !(adEvent.getElapsedSeconds() < offsetSeconds))) {
            for (String url : urls) {
                UrlPinger.ping(url);
            }
            BrivalixSDK.Analytics.reportBillableEvent(buildQuery());
            // The flag is set only after the pings and the report, and the !fired check then
            // blocks every later call.
            fired = true;
        }
    }

    public boolean isFired() { return fired; }

    @Override
    public String getType() {
        return ELEMENT_NAME;
    }
}
