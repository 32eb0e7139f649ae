/*
 * Names one sampler slot; MeshRenderer activates texture unit GL_TEXTURE0 + index and binds the
 * texture's id there, or 0 when texture is null.
 */
package co.brivalix.sdk.render;

/**
 * A texture slot of a material: the sampler uniform's name, its texture unit, and the texture
 * bound there (none yet when null).
 */
public class MaterialProperty {
    public String name;
    public int index;
    public Texture2D texture;

    public MaterialProperty(String name, int index, Texture2D texture) {
        this.name = name;
        this.index = index;
        this.texture = texture;
    }
}
