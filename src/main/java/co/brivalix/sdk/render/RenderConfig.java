/*
 * Holds device-dependent render checks that query the GL driver directly.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES20;

/**
 * Render choices that depend on the device.
 */
public class RenderConfig {
    /**
     * Lit screens sample the video in their vertex shader, so lighting is off on a GPU without
     * vertex texture units. Asked of the current GL context; with none current the answer is 0
     * units, so lighting is off.
     */
    public static boolean isLightingDisabled() {
        int[] units = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, units, 0);
        // Any nonzero count, even a single unit, keeps lighting on.
        return units[0] == 0;
    }
}
