/*
 * Keeps a scene node's name and version attributes along with the trimmed text content of the
 * whole node.
 */
package co.brivalix.vast.elements;

import co.brivalix.vast.AttributeReader;

import org.w3c.dom.Node;

public class BrivalixScene extends NamedElement {
    public static final String ELEMENT_NAME = "BrivalixScene";

    public String name;
    public String version;
    public String content;

    public BrivalixScene(Node node) {
        name = AttributeReader.getString(node, "name");
        version = AttributeReader.getString(node, "version");
        // Under the DOM rules, getTextContent joins the text of all descendants, so nested
        // elements add their text without their tags.
        content = node.getTextContent().trim();
    }

    @Override
    public String getType() {
        return ELEMENT_NAME;
    }
}
