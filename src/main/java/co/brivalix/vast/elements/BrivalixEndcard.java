/*
 * Reads an endcard node's duration attribute, passing 10 as the fallback, and the trimmed text of
 * its JsonData, URL and ExtraJS children. A field whose child is absent stays null, and a repeated
 * child overwrites the earlier value.
 */
package co.brivalix.vast.elements;

import co.brivalix.vast.AttributeReader;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Endcard element with its duration, JSON data, URL and extra JavaScript
 */
public class BrivalixEndcard extends NamedElement {
    public static final String ELEMENT_NAME = "BrivalixEndcard";

    public float duration;
    public String jsonData;
    public String url;
    public String extraJs;

    public BrivalixEndcard(Node node) {
        duration = AttributeReader.readFloat(node, "duration", 10.f);
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            String nodeName = childNode.getNodeName();
            switch (nodeName) {
                case "JsonData":
                    jsonData = childNode.getTextContent().trim();
                    break;
                case "URL":
                    url = childNode.getTextContent().trim();
                    break;
                case "ExtraJS":
                    extraJs = childNode.getTextContent().trim();
                    break;
            }
        }
    }

    @Override
    public String getType() {
        return ELEMENT_NAME;
    }
}
