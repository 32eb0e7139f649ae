/*
 * Built only through SceneObject.read, since the constructor is package-private; after the two
 * strings it reads exactly twelve bytes in the buffer's byte order.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;

/**
 * A drawn object: the asset ids of its mesh and material, then its render queue (ints).
 */
public class RenderObjectDescription extends SceneObject {
    public int meshId;
    public int materialId;
    public int renderQueue;

    RenderObjectDescription(ByteBuffer data) {
        meshId = data.getInt();
        materialId = data.getInt();
        renderQueue = data.getInt();
    }
}
