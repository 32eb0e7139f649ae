/*
 * Reads a Position node's integer x, y, width and height attributes into final fields. Any
 * VASTException from AttributeReader passes to the caller.
 */
package co.brivalix.vast.elements;

import co.brivalix.vast.AttributeReader;
import co.brivalix.vast.VASTException;

import org.w3c.dom.Node;

public class Position {
    public static final String ELEMENT_NAME = "Position";
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public Position(Node node) throws VASTException {
        // The x attribute becomes left and y becomes top, and all four reads must succeed for
        // construction to finish.
        left = AttributeReader.readInt(node, "x");
        top = AttributeReader.readInt(node, "y");
        width = AttributeReader.readInt(node, "width");
        height = AttributeReader.readInt(node, "height");
    }
}
