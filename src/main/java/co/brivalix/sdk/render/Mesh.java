/*
 * Copies a mesh out of a serialized byte buffer into direct native-order buffers that GL can read
 * from client memory, then draws it with attribute locations supplied by the caller. The source
 * buffer is read from its current position in its own byte order and is left just past the mesh.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES20;

import co.brivalix.sdk.uniform.SubMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Triangles in client memory: an int vertex count, per vertex 8 floats (position xyz, uv, normal
 * xyz), then an int index count and the short indices.
 */
public class Mesh {
    private static final int FLOATS_PER_VERTEX = 8;

    private final FloatBuffer vertices;
    private final ShortBuffer indices;

    public Mesh(ByteBuffer data) {
        // For example, 4 vertices give 32 floats, or 128 bytes.
        int floatCount = data.getInt() * FLOATS_PER_VERTEX;
        vertices = ByteBuffer.allocateDirect(floatCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < floatCount; i++)
            vertices.put(data.getFloat());
        int indexCount = data.getInt();
        indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < indexCount; i++)
            indices.put(data.getShort());
    }

    /**
     * Draws each sub-mesh's index range, or every index when there are none. Attributes at -1 are
     * left off.
     */
    void draw(int position, int uv, int normal, SubMesh[] subMeshes) {
        attribute(position, 3, 0);
        attribute(uv, 2, 3);
        attribute(normal, 3, 5);
        if (subMeshes.length == 0) {
            drawRange(0, indices.capacity());
        } else {
            for (SubMesh subMesh : subMeshes)
                drawRange(subMesh.start, subMesh.count);
        }
        for (int location : new int[] {position, uv, normal}) {
            if (location >= 0)
                GLES20.glDisableVertexAttribArray(location);
        }
    }

    private void attribute(int location, int size, int offset) {
        if (location < 0)
            return;
        vertices.position(offset);
        GLES20.glEnableVertexAttribArray(location);
        // A 32-byte stride interleaves the attributes, and offsets of 0, 3 and 5 floats pick out
        // position, uv and normal within each vertex.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
    }

    private void drawRange(int start, int count) {
        // start counts indices, not bytes, because the short buffer's position moves by whole
        // indices; a sub-mesh at 6 with count 3 draws indices 6 to 8.
        indices.position(start);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, indices);
    }
}
