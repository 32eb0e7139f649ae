/*
 * activate installs the base completion hook and adds a VideoPass to the renderer's objects;
 * deactivate removes it again. The pass reads the player's stereo flag and looks up its shader
 * when the controller is constructed, so both are fixed for its life. Each draw rebuilds the
 * camera position and the inverse view-projection from the eye's matrices. It then binds the mip
 * chain's texture to unit 0 and draws one quad covering the viewport.
 */
package co.brivalix.ads.controllers;

import android.opengl.GLES20;
import android.opengl.Matrix;

import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.render.RenderObject;
import co.brivalix.sdk.render.Shader;
import co.brivalix.shaders.Video360Shaders;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A 360 video surrounds the viewer: a full-screen pass of the "360Video" program (its top-bottom
 * stereo variant for a stereo video) looks each pixel's view direction up in the video's mip
 * chain, drawn over the theater until the controller is replaced.
 */
public class InteractiveController extends AdController {
    private final RenderObject pass = new VideoPass();

    public InteractiveController(AdUnit unit) {
        super(unit);
    }

    @Override
    public void activate() {
        super.activate();
        unit.getRenderer().add(pass);
    }

    @Override
    public void deactivate() {
        unit.getRenderer().objects.remove(pass);
    }

    private class VideoPass extends RenderObject {
        private final boolean stereo = unit.getAdRequest().videoPlayer.isStereo();
        private final Shader shader = Shader.find(stereo ? Video360Shaders.stereoName : "360Video");
        /**
         * 48 bytes hold 12 floats: four xyz corners of clip space at z 0, in triangle-strip order.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(new float[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
        private final float[] matrix = new float[16];
        private final float[] inverse = new float[16];

        VideoPass() {
            name = "360Video";
        }

        @Override
        public void draw(float[] view, float[] perspective) {
            int program = shader.program;
            GLES20.glUseProgram(program);
            // In the column-major inverse of the view, elements 12 to 14 are the camera's world
            // position; for AdActivity's left eye this gives (-0.032, 0, 0).
            Matrix.invertM(inverse, 0, view, 0);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "u_camPos"), inverse[12], inverse[13], inverse[14]);
            Matrix.multiplyMM(matrix, 0, perspective, 0, view, 0);
            // The inverse of perspective times view takes clip-space points back to world space.
            // The same array is reused, since the camera position has already been sent.
            Matrix.invertM(inverse, 0, matrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_inverseViewProjection"), 1, false, inverse, 0);
            // The pass is drawn fully opaque.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_alpha"), 1.f);
            if (stereo)
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_eye"), unit.getRenderer().eye);
            // The video texture goes to unit 0, and the sampler is pointed at that unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, unit.getMipChain().getTextureId());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex1"), 0);
            int position = GLES20.glGetAttribLocation(program, "a_position");
            // put left the position at 12. glVertexAttribPointer reads from the buffer's current
            // position, so the buffer must be rewound to 0.
            quad.position(0);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, quad);
            // Depth testing is off so existing depth cannot reject the quad; it is switched on
            // afterwards, whatever its state was before.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Disabled again so later draws do not read this quad as their vertex data.
            GLES20.glDisableVertexAttribArray(position);
        }
    }
}
