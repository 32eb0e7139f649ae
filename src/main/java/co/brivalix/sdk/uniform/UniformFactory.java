/*
 * Each create call reads eight bytes; a zero count is accepted, so start 6 with count 0 gives an
 * empty range, while start -1 throws.
 */
package co.brivalix.sdk.uniform;

import java.nio.ByteBuffer;

/**
 * Reads the sub-mesh ranges of a material chunk.
 */
public class UniformFactory {
    /**
     * Reads one SubMesh: int start, int count. A negative start or count throws.
     */
    public static SubMesh create(ByteBuffer data) throws UniformException {
        int start = data.getInt();
        int count = data.getInt();
        if (start < 0 || count < 0)
            throw new UniformException("Invalid sub-mesh range " + start + "+" + count);
        return new SubMesh(start, count);
    }
}
