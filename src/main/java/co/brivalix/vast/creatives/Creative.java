/*
 * Base for creatives parsed from a VAST Creative element. parseCreative reads the id, sequence,
 * AdID and apiFramework attributes, builds a subclass from the element's children, and then stamps
 * those attributes onto the result.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.AdUnit;
import co.brivalix.vast.AttributeReader;
import co.brivalix.vast.VASTException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Creative {
    public String creativeId;
    public int sequence;
    public String apiFramework;
    public String adId;
    
    public static Creative parseCreative(Node creativeElement, AdUnit ad) throws VASTException {
        Creative creative = null;
        String creativeId = AttributeReader.getString(creativeElement, "id");
        int sequence = AttributeReader.getInt(creativeElement, "sequence");
        String adId = AttributeReader.getString(creativeElement, "AdID");
        String apiFramework = AttributeReader.getString(creativeElement, "apiFramework");

        NodeList creativeElements = creativeElement.getChildNodes();

        // If there are several Linear children, each one replaces the one built before it, so the
        // last one wins.
        for (int i = 0; i < creativeElements.getLength(); ++i) {
            Node cElement = creativeElements.item(i);

            switch (cElement.getNodeName()) {
                case LinearCreative.LINEAR:
                    creative = new LinearCreative(cElement, ad);
                    break;
                case "NonLinearAds":
                    //Non-linear ads are ignored
                    break;
                case "CompanionAds":
                    //Companion ads are ignored
                    break;
            }
        }

        // The attributes are set only after construction, so the LinearCreative constructor cannot
        // read them.
        if (creative != null) {
            creative.creativeId = creativeId;
            creative.sequence = sequence;
            creative.adId = adId;
            creative.apiFramework = apiFramework;
        }

        // Null when the element has no Linear child; callers must handle that.
        return creative;
    }
}
