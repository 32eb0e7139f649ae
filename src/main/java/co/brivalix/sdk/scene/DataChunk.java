/*
 * Copies the chunk's bytes out of the source and moves the source on by 8 plus the length; the id
 * and length use the source's byte order, the copy is always little-endian.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An asset's data: its id, an int length, then that many bytes, kept in a little-endian buffer of
 * their own at position 0.
 */
public class DataChunk {
    public int id;
    public ByteBuffer buffer;

    public DataChunk(ByteBuffer data) {
        id = data.getInt();
        byte[] bytes = new byte[data.getInt()];
        data.get(bytes);
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
