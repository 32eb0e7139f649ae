/*
 * Builds a button from any node and keeps that node's own name as its type, so one class can serve
 * SkipButton, LikeButton or any other name. It reads offset and gazeSeconds with fallbacks 5 and
 * 2.5, plus an optional Position child.
 */
package co.brivalix.vast.elements;

import co.brivalix.vast.AttributeReader;
import co.brivalix.vast.VASTException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Button extends NamedElement {
    public static final String SKIP_BUTTON = "SkipButton";
    public static final String LIKE_BUTTON = "LikeButton";

    public String elementName;
    public float offset;
    public float gazeSeconds;
    public Position position;

    public Button(Node node) {
        elementName = node.getNodeName();
        offset = AttributeReader.readFloat(node, "offset", 5.f);
        gazeSeconds = AttributeReader.readFloat(node, "gazeSeconds", 2.5f);
        position = null;

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            String nodeName = childNode.getNodeName();
            switch (nodeName) {
                case Position.ELEMENT_NAME:
                    // A Position whose attributes fail to read leaves position null instead of
                    // failing the button. A later Position child replaces an earlier one.
                    try {
                        position = new Position(childNode);
                    } catch (VASTException e) {
                        position = null;
                    }
                    break;
            }
        }
    }

    @Override
    public String getType() {
        // A node named "SkipButton" reports the type "SkipButton", which equals SKIP_BUTTON.
        return elementName;
    }
}
