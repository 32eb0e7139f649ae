/*
 * Finds the first top-level node named VAST, rejects it when its version attribute is above
 * MAX_VERSION, and otherwise returns the first VastAd built from a child of one of its Ad
 * elements. Failures are thrown as VASTException or VASTRequest.RequestError with a numeric code.
 * Only one ad is returned; later Ad elements are never read.
 */
package co.brivalix.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastParser {
    public static final String VAST_NAME = "VAST";
    public static final float MAX_VERSION = 3f;

    public static VastAd parse(Document doc) throws VASTException {
        NodeList docChildren = doc.getChildNodes();

        //Find the VAST element
        for (int i = 0; i < docChildren.getLength(); i++) {
            Node vastNode = docChildren.item(i);
            if (vastNode.getNodeName().equals(VAST_NAME)) {

                float version = AttributeReader.getFloat(vastNode, "version");
                // For example, a version of 3.0 passes, while 4.0 is greater than 3 and throws.
                if (version > MAX_VERSION) {
                    throw new VASTException("Unsupported VAST versionq", null, 102);
                }

                return parseAd(vastNode);
            }
        }

        // Reached only when no top-level node has the exact, case-sensitive name VAST.
        throw new VASTRequest.RequestError("VAST tag not found in response", 101);
    }

    private static VastAd parseAd(Node parentElement) throws VASTException {
        NodeList adElements = parentElement.getChildNodes();

        for (int j = 0; j < adElements.getLength(); j++) {
            Node adElement = adElements.item(j);
            if (adElement.getNodeName().equals("Ad")) {
                NodeList aElements = adElement.getChildNodes();

                for (int k = 0; k < aElements.getLength(); k++) {
                    Node aElement = aElements.item(k);
                    // Each child of the Ad element is tried together with that Ad node; a null
                    // result means the child was not usable, and the loop moves on.
                    VastAd ad = VastAd.fromNode(aElement, adElement);

                    if (ad != null) {
                        return ad;
                    }
                }
            }

            if (adElement.getNodeName().equals("Error")) {
                //Error elements are not handled
            }
        }

        // Reached when no Ad child produced a VastAd, including when there are no Ad elements at
        // all.
        throw new VASTRequest.RequestError("No Ad", 303);
    }
}
