/*
 * A mutable value with four public components and no operations; as a texture transform, (1, 1, 0,
 * 0) leaves coordinates unchanged.
 */
package co.brivalix.sdk.render;

/**
 * Four floats; as a texture transform, scale in x, y and offset in z, w (Unity's _ST order).
 */
public class Vector4 {
    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
