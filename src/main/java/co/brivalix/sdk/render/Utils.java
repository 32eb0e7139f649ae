/*
 * Holds the RenderMode enum and two static helpers that give a mode, one from a scene file's tag
 * and one by default.
 */
package co.brivalix.sdk.render;

/**
 * Material settings read from scene files.
 */
public class Utils {
    /**
     * How a material is drawn. Only transparent materials blend; cut-out shaders discard texels
     * themselves, so they draw like opaque ones.
     */
    public enum RenderMode {
        Opaque,
        Transparent
    }

    /**
     * Maps a Unity RenderType tag: "Transparent" blends, every other tag ("Opaque",
     * "TransparentCutout", "Background", ...) is opaque.
     */
    public static RenderMode parseMode(String renderType) {
        // The match is exact and case-sensitive, so "transparent" gives Opaque; a null tag throws
        // NullPointerException.
        return renderType.equals("Transparent") ? RenderMode.Transparent : RenderMode.Opaque;
    }

    public static RenderMode defaultSettings() {
        return RenderMode.Opaque;
    }
}
