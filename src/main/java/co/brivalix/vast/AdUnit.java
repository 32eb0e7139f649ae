/*
 * Parses a VAST InLine node into an ad. The constructor walks the node's direct children once,
 * collecting Impression texts, keeping a linear creative from Creatives and turning known
 * Extension children into NamedElement objects. Element names must match exactly, and DOM text and
 * comment nodes fall through every switch. A VASTException from creative parsing means the ad is
 * never constructed.
 */
package co.brivalix.vast;

import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.creatives.LinearCreative;
import co.brivalix.vast.elements.BillableEvent;
import co.brivalix.vast.elements.BrivalixEndcard;
import co.brivalix.vast.elements.BrivalixScene;
import co.brivalix.vast.elements.Button;
import co.brivalix.vast.elements.NamedElement;
import co.brivalix.vast.metadata.AppMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An in-line VAST ad: its impressions, its linear creative and the elements of its extensions.
 */
public class AdUnit extends VastAd {
    /**
     * The known elements found inside its Extensions/Extension nodes, in document order; unknown
     * ones are skipped.
     */
    public List<NamedElement> elements = new ArrayList<>();
    /**
     * Pings the Impression URLs.
     */
    public ImpressionSource tracker;
    /**
     * Given to each TrackingEvent of the creative: the ad it belongs to.
     */
    public AdUnit trackingContext;
    private Creative creative;

    AdUnit(Node inLine) throws VASTException {
        // Set before the child loop, so it is already in place when parseCreatives passes this to
        // Creative.parseCreative.
        trackingContext = this;
        List<String> impressions = new ArrayList<>();
        NodeList nodes = inLine.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeName()) {
                case "Impression":
                    // Trimmed, so whitespace and newlines around the URL in the XML are dropped.
                    impressions.add(node.getTextContent().trim());
                    break;
                case "Creatives":
                    // Each Creatives element is parsed in turn, so a linear creative from a later
                    // one replaces an earlier one.
                    parseCreatives(node);
                    break;
                case "Extensions":
                    parseExtensions(node);
                    break;
            }
        }
        // Built after the loop, so Impression elements anywhere among the children are included;
        // with none, it gets an empty list.
        tracker = new ImpressionSource(impressions);
    }

    private void parseCreatives(Node creatives) throws VASTException {
        NodeList nodes = creatives.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equals("Creative")) {
                Creative parsed = Creative.parseCreative(node, this);
                // Creatives without a Linear element give null and are skipped.
                if (parsed instanceof LinearCreative)
                    creative = parsed;
            }
        }
    }

    private void parseExtensions(Node extensions) {
        NodeList nodes = extensions.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node extension = nodes.item(i);
            // Only direct Extension children are searched; any other node under Extensions is
            // ignored.
            if (!extension.getNodeName().equals("Extension"))
                continue;
            NodeList children = extension.getChildNodes();
            for (int k = 0; k < children.getLength(); k++) {
                Node child = children.item(k);
                switch (child.getNodeName()) {
                    case BillableEvent.ELEMENT_NAME:
                        // These constructors declare no checked exceptions, since parseExtensions
                        // declares none.
                        elements.add(new BillableEvent(child));
                        break;
                    case BrivalixEndcard.ELEMENT_NAME:
                        elements.add(new BrivalixEndcard(child));
                        break;
                    case BrivalixScene.ELEMENT_NAME:
                        elements.add(new BrivalixScene(child));
                        break;
                    // Both button element names build a Button from the same node.
                    case Button.SKIP_BUTTON:
                    case Button.LIKE_BUTTON:
                        elements.add(new Button(child));
                        break;
                    case AppMetaData.ELEMENT_NAME:
                        elements.add(new AppMetaData(child));
                        break;
                }
            }
        }
    }

    /**
     * The linear creative (the last one when there are several), null when the ad has none.
     */
    public Creative getCreative() {
        return creative;
    }
}
