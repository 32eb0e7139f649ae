/*
 * A MeshRenderer that overrides two hooks: which texture each material property binds, and the
 * texture transform, which setInverted flips.
 */
package co.brivalix.sdk.video;

import co.brivalix.sdk.render.MaterialProperty;
import co.brivalix.sdk.render.MeshRenderer;
import co.brivalix.sdk.render.Texture2D;
import co.brivalix.sdk.render.Vector4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws the video screen: "u_tex1" shows the mip chain unless that property holds a texture (an
 * end card), and an empty "u_tex" overlay is a transparent texel so the video shows through.
 */
public class ScreenShaderRenderer extends MeshRenderer {
    private MipChainTexture mipChain;
    private boolean inverted;
    private Texture2D transparent;

    public void setMipChain(MipChainTexture mipChain) {
        this.mipChain = mipChain;
    }

    /**
     * Flips the picture vertically.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    protected int textureId(MaterialProperty property) {
        if (property.texture != null)
            return property.texture.textureId;
        // Needs setMipChain first; a null mip chain throws here.
        if (property.name.equals("u_tex1"))
            return mipChain.getTextureId();
        // Built once per renderer, on first need. The absolute puts leave the position at 0, so
        // readRaw reads width 1 and height 1 little-endian and uploads the last four bytes.
        if (transparent == null) {
            // 1x1, all four bytes 0
            ByteBuffer texel = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 1).putInt(4, 1);
            transparent = Texture2D.readRaw(texel);
        }
        return transparent.textureId;
    }

    @Override
    protected Vector4 textureTransform() {
        Vector4 st = super.textureTransform();
        // Example: (1, 1, 0, 0) becomes (1, -1, 0, 1), so v maps to 1 - v.
        return inverted ? new Vector4(st.x, -st.y, st.z, 1 - st.w) : st;
    }
}
