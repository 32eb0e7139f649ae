package co.brivalix.vast.elements;

/**
 * An element of an ad's extensions, found by its type.
 */
public abstract class NamedElement {
    /**
     * The element's type, its XML tag name (for example "BillableEvent" or "SkipButton").
     */
    public abstract String getType();
}
