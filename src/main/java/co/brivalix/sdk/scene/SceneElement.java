/*
 * Base for loaded scenes: subclasses build a Theater in createScene, and decompress inflates
 * compressed scene bytes, turning zlib errors into VASTException.
 */
package co.brivalix.sdk.scene;

import co.brivalix.sdk.render.Theater;
import co.brivalix.sdk.uniform.UniformException;
import co.brivalix.vast.VASTException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A loaded scene that builds its Theater on the GL thread.
 */
public abstract class SceneElement {

    public abstract Theater createScene() throws UniformException;

    /**
     * Inflates the deflate (zlib) stream from the buffer's position to its limit. A stream that is
     * corrupt or ends early throws.
     */
    protected ByteArrayOutputStream decompress(ByteBuffer data) throws VASTException {
        // The whole remainder is copied into one array, which leaves the buffer at its limit.
        byte[] input = new byte[data.remaining()];
        data.get(input);
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(block);
                // Zero output with the input used up, or with a dictionary needed, cannot make
                // progress, so it throws instead of looping.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new VASTException("Scene data ends early", null);
                out.write(block, 0, count);
            }
        } catch (DataFormatException e) {
            throw new VASTException("Invalid scene data", e);
        } finally {
            // Frees the inflater's native memory both on success and on every throw.
            inflater.end();
        }
        return out;
    }
}
