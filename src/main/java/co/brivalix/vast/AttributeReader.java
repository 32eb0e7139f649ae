/*
 * Static helpers that read attributes off DOM nodes and turn VAST clock strings into numbers. They
 * treat an absent or bad attribute in three ways: getInt and getFloat give 0 and let parse errors
 * escape, readFloat falls back to the caller's default, and readInt raises VASTException for both
 * cases. parseTime is built on parseDuration, so both accept the same HH:MM:SS[.mmm] form.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

/**
 * Reads attributes of XML elements and VAST time values.
 */
public class AttributeReader {
    private AttributeReader() {}

    /**
     * Null when the attribute is absent.
     */
    public static String getString(Node node, String name) {
        // The node must be an element, because DOM's getAttributes returns null for other node
        // kinds and this line would then fail.
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * 0 when the attribute is absent; a malformed value throws NumberFormatException.
     */
    public static int getInt(Node node, String name) {
        String value = getString(node, name);
        // The value is trimmed, so " 5 " reads as 5. An absent attribute and an explicit "0" both
        // come back as 0.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * 0 when the attribute is absent; a malformed value throws NumberFormatException.
     */
    public static float getFloat(Node node, String name) {
        String value = getString(node, name);
        // The same rules as getInt: the value is trimmed and an absent attribute gives 0.
        return value == null ? 0 : Float.parseFloat(value.trim());
    }

    /**
     * The fallback when the attribute is absent or not a number.
     */
    public static float readFloat(Node node, String name, float defaultValue) {
        String value = getString(node, name);
        if (value == null)
            return defaultValue;
        // A present but non-numeric value is treated like an absent one, so "abc" with default 2.5
        // gives 2.5.
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Throws when the attribute is absent or not a whole number.
     */
    public static int readInt(Node node, String name) throws VASTException {
        String value = getString(node, name);
        if (value == null)
            throw new VASTException("Missing attribute " + name, null);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new VASTException("Attribute " + name + " is not a number: " + value, e);
        }
    }

    /**
     * "HH:MM:SS[.mmm]" in whole seconds (the fraction is dropped): "00:01:05.900" gives 65.
     */
    public static int parseTime(String time) {
        // Integer division truncates the milliseconds, so 65900 / 1000 gives 65.
        return (int) (parseDuration(time) / 1000);
    }

    /**
     * "HH:MM:SS[.mmm]" in milliseconds: "00:15:00" gives 900000. A malformed value throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public static long parseDuration(String time) {
        // The value needs at least three colon-separated parts. Hours and minutes must be whole
        // numbers, while the seconds part may carry a fraction.
        String[] parts = time.trim().split(":");
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        // The seconds are parsed as a double and rounded to whole milliseconds, so "05.900" gives
        // 5900.
        long millis = Math.round(Double.parseDouble(parts[2]) * 1000);
        // For example, "01:02:03.5" gives (3600 + 120) * 1000 + 3500 = 3723500.
        return (hours * 3600 + minutes * 60) * 1000 + millis;
    }
}
