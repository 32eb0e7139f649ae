/*
 * Base type of a parsed ad, holding the Ad element's own attributes. fromNode builds the AdUnit
 * subtype from an InLine child and then copies sequence and id from the enclosing Ad element,
 * because those attributes live on the parent and not on the InLine node.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

/**
 * An ad of a VAST document.
 */
public class VastAd {
    /**
     * The Ad element's "sequence" attribute, 0 when absent.
     */
    public int sequence;
    /**
     * The Ad element's "id" attribute, null when absent.
     */
    public String id;

    /**
     * Reads one child of an Ad element: an InLine child gives an {@link AdUnit}, any other node
     * (wrappers included) gives null.
     */
    static VastAd fromNode(Node child, Node ad) throws VASTException {
        if (!child.getNodeName().equals("InLine"))
            return null;
        // AdUnit reads the InLine contents. The two fields below are filled in afterwards from the
        // parent Ad node.
        AdUnit unit = new AdUnit(child);
        // This uses getInt, so a malformed sequence throws NumberFormatException rather than
        // VASTException.
        unit.sequence = AttributeReader.getInt(ad, "sequence");
        unit.id = AttributeReader.getString(ad, "id");
        return unit;
    }
}
