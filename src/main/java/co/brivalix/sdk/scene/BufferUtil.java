/*
 * readString moves the position past the length and its bytes; a negative length throws
 * NegativeArraySizeException, and a length longer than the remaining data throws
 * BufferUnderflowException.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Readers for the scene format's shared value types.
 */
public class BufferUtil {
    /**
     * A string is an int byte length, then that many UTF-8 bytes.
     */
    public static String readString(ByteBuffer data) {
        byte[] bytes = new byte[data.getInt()];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
