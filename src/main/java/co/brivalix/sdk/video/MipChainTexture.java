/*
 * Copies the external video texture into an ordinary 1024x512 RGBA texture each frame so that it
 * can be mip-mapped. The constructor creates that texture, a framebuffer with it as the colour
 * attachment, and a program that samples the external texture. render latches a frame, draws it
 * through the framebuffer with a full-screen quad and rebuilds the mip levels; release deletes all
 * three objects. Everything needs a current GL context that also owns the SurfaceTexture.
 */
package co.brivalix.sdk.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.brivalix.sdk.graphics.video.VideoResources;
import co.brivalix.sdk.render.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The current video frame copied into a mip-mapped 2D texture, so shaders can sample it at any
 * level (a blurred average for lighting). Rows are stored top first (t = 0 is the picture's top),
 * as the library's shaders expect. GL thread only.
 */
public class MipChainTexture {
    /**
     * Both sizes are powers of two, which OpenGL ES 2.0 requires for glGenerateMipmap; the chain
     * has 11 levels, from 1024x512 down to 1x1.
     */
    private static final int WIDTH = 1024;
    private static final int HEIGHT = 512;
    /**
     * Flips y: the quad's bottom edge (y = -1), which lands in the texture's first row, samples v
     * = 1 before u_transform is applied.
     */
    private static final String VERTEX = "attribute vec2 a_position;\n"
            + "uniform mat4 u_transform;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "  v_uv = (u_transform * vec4(a_position.x * 0.5 + 0.5, 0.5 - a_position.y * 0.5, 0.0, 1.0)).xy;\n"
            + "  gl_Position = vec4(a_position, 0.0, 1.0);\n"
            + "}";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_video;\n"
            + "varying vec2 v_uv;\n"
            + "void main() { gl_FragColor = texture2D(u_video, v_uv); }";

    /**
     * Four corners as x, y pairs in triangle-strip order, 32 bytes in all; the buffer is direct
     * because GL reads it in place. put leaves the position at 8, so render resets it before each
     * draw.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private final float[] transform = new float[16];
    private int textureId;
    private int framebuffer;
    private int program;

    public MipChainTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        textureId = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A null pixel pointer only allocates level 0; its content is undefined until render draws
        // into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, WIDTH, HEIGHT, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, id, 0);
        framebuffer = id[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        // Unbound again, so the constructor leaves the default framebuffer current.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // 0 when either source fails to compile or link; Shader.link logs the reason.
        program = Shader.link(VERTEX, FRAGMENT);
    }

    /**
     * Latches the newest decoded frame, draws it into level 0 and rebuilds the smaller levels.
     * The framebuffer, viewport and depth test in use are restored.
     */
    public void render() {
        SurfaceTexture surfaceTexture = VideoResources.getSurfaceTexture();
        // Latches the newest frame into the external texture and refreshes the matrix that
        // u_transform applies to the quad's coordinates.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        int[] previous = new int[5];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        // Offset 1 puts the four viewport values in previous[1..4], after the framebuffer binding
        // in previous[0].
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previous, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Matching the texture size makes the full-screen quad fill level 0 exactly.
        GLES20.glViewport(0, 0, WIDTH, HEIGHT);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, VideoResources.getTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_video"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_transform"), 1, false, transform, 0);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        // glVertexAttribPointer reads from the buffer's current position.
        quad.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        GLES20.glViewport(previous[1], previous[2], previous[3], previous[4]);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Mip levels are rebuilt only after level 0 is drawn and the framebuffer is unbound; the
        // texture is left bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
        GLES20.glDeleteProgram(program);
    }
}
