/*
 * Draws a full-screen quad in a flat RGBA colour through a small program that is linked lazily and
 * kept in a static field until releaseAll deletes it. draw leaves depth testing on and blending
 * off, whatever they were before the call.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Fills the screen with one colour, alpha-blended over what is drawn. Its program is shared and
 * built on first use.
 */
public class ClearColor {
    private static final String VERTEX = "attribute vec2 a_position;\n"
            + "void main() { gl_Position = vec4(a_position, 0.0, 1.0); }";
    private static final String FRAGMENT = "precision mediump float;\n"
            + "uniform vec4 u_color;\n"
            + "void main() { gl_FragColor = u_color; }";
    /**
     * The 32 bytes hold 8 floats: four clip-space corners that, drawn as a triangle strip, cover
     * the whole viewport.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private static int program;

    /**
     * Draws over everything: depth testing is off while it draws and on again after.
     */
    public static void draw(float r, float g, float b, float a) {
        if (program == 0)
            program = Shader.link(VERTEX, FRAGMENT);
        GLES20.glUseProgram(program);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_color"), r, g, b, a);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // put left the buffer's position at its end, and GL reads from the current position, so it
        // is rewound on each draw.
        QUAD.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public static void releaseAll() {
        if (program != 0)
            GLES20.glDeleteProgram(program);
        // Zeroing the field makes the next draw link a new program.
        program = 0;
    }
}
