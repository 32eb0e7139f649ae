/*
 * Copies one MediaFile element into two public fields at construction. Nothing is checked, so
 * mimeType is null when the element has no "type" attribute.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

/**
 * A MediaFile element: its URL (the trimmed text) and its MIME type (the "type" attribute).
 */
public class MediaFile {
    public String url;
    public String mimeType;

    public MediaFile(Node node) {
        url = node.getTextContent().trim();
        mimeType = AttributeReader.getString(node, "type");
    }
}
