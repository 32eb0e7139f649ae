/*
 * Binds a material's program, uniforms and textures for one eye and then asks the mesh to draw.
 * The caller passes the view and perspective matrices for each eye. mvp, inverse and viewport are
 * reused scratch arrays, so one renderer must not draw on two threads at once. Subclasses can
 * override textureId and textureTransform to supply textures or a transform from elsewhere.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a mesh with a material: the MVP is perspective * view, the texture transform is mainTexST
 * (identity when null), and each property's texture goes to its own unit.
 */
public class MeshRenderer {
    private static final Vector4 IDENTITY_ST = new Vector4(1, 1, 0, 0);

    public Mesh mesh;
    public Vector4 mainTexST;
    private Material material;
    private final float[] mvp = new float[16];
    private final float[] inverse = new float[16];
    private final int[] viewport = new int[4];

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Draws nothing without a mesh or material (an object whose asset was missing).
     */
    public void draw(float[] view, float[] perspective) {
        if (mesh == null || material == null)
            return;
        GLES20.glUseProgram(material.shader.program);
        // There is no model matrix, so meshes are drawn in the coordinates they are stored in.
        Matrix.multiplyMM(mvp, 0, perspective, 0, view, 0);
        GLES20.glUniformMatrix4fv(material.mvpLocation, 1, false, mvp, 0);
        // Programs that look the 360 video up by view ray (360VideoWindow) unproject each pixel of
        // this eye's viewport from its eye.
        if (material.inverseViewProjectionLocation >= 0) {
            Matrix.invertM(inverse, 0, mvp, 0);
            GLES20.glUniformMatrix4fv(material.inverseViewProjectionLocation, 1, false, inverse, 0);
            // The camera position is the translation column (elements 12 to 14) of the inverted
            // view matrix.
            Matrix.invertM(inverse, 0, view, 0);
            GLES20.glUniform3f(material.camPosLocation, inverse[12], inverse[13], inverse[14]);
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            GLES20.glUniform4f(material.viewportLocation, viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        Vector4 st = textureTransform();
        // ScreenShader packs scale then offset; Cutout's u_tex_os packs offset then scale.
        GLES20.glUniform4f(material.scaleOffsetLocation, st.x, st.y, st.z, st.w);
        // For example, scale (2, 1) with offset (0.5, 0) goes out as (2, 1, 0.5, 0) and as (0.5,
        // 0, 2, 1); a location of -1 makes either call do nothing.
        GLES20.glUniform4f(material.texOsLocation, st.z, st.w, st.x, st.y);
        for (int i = 0; i < material.properties.size(); i++) {
            MaterialProperty property = material.properties.get(i);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + property.index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId(property));
            GLES20.glUniform1i(material.samplerLocations[i], property.index);
        }
        // Only Transparent enables alpha blending, and blending is switched off again after the
        // draw so that later objects start without it.
        boolean blend = material.mode == Utils.RenderMode.Transparent;
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        mesh.draw(material.positionLocation, material.uvLocation, material.normalLocation, material.subMeshes);
        if (blend)
            GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The GL texture to bind for a property (0 for none).
     */
    protected int textureId(MaterialProperty property) {
        return property.texture != null ? property.texture.textureId : 0;
    }

    protected Vector4 textureTransform() {
        return mainTexST != null ? mainTexST : IDENTITY_ST;
    }
}
