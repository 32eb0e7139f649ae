/*
 * Built by SceneObject.read; the package-private constructor reads eight bytes in the buffer's
 * byte order.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;

/**
 * The theater's size: width and height ints.
 */
public class TheaterDescription extends SceneObject {
    public int width;
    public int height;

    TheaterDescription(ByteBuffer data) {
        width = data.getInt();
        height = data.getInt();
    }
}
