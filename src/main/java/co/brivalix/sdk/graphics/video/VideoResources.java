/*
 * On the first call to any getter, lazily creates one external OES texture plus the SurfaceTexture
 * and Surface that wrap it. They are kept in static fields, so every caller shares the same
 * objects until releaseAll. Every method makes GL calls and must run on the thread whose GL
 * context is current.
 */
package co.brivalix.sdk.graphics.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * The video decoder's output, shared by the player and the mip chain: an external (OES) texture,
 * its SurfaceTexture and Surface. Created together on first use, on the GL thread.
 */
public class VideoResources {
    private static int textureId;
    private static SurfaceTexture surfaceTexture;
    private static Surface surface;

    public static int getTextureId() {
        create();
        return textureId;
    }

    public static SurfaceTexture getSurfaceTexture() {
        create();
        return surfaceTexture;
    }

    public static Surface getSurface() {
        create();
        return surface;
    }

    private static void create() {
        // surface serves as the marker for all three objects because it is assigned last in create
        // and cleared in releaseAll together with the others.
        if (surface != null)
            return;
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        textureId = id[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures allow only nearest or linear filtering and no mipmaps.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public static void releaseAll() {
        if (surface == null)
            return;
        surface.release();
        surfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        surface = null;
        surfaceTexture = null;
        // With the fields reset, the next getter builds fresh objects.
        textureId = 0;
    }
}
