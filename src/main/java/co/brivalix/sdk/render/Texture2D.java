/*
 * Creates GL 2D textures from two byte layouts, ETC1 PKM data and a raw RGBA layout, and tracks
 * every instance in a static list so releaseAll can delete them all at once. create generates,
 * binds and configures a texture, and the readers upload into it while it is still bound, so
 * create must run right before each upload.
 */
package co.brivalix.sdk.render;

import android.opengl.ETC1;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A GL 2D texture. Every instance is kept until releaseAll deletes them.
 */
public class Texture2D {
    /**
     * Entries leave only through releaseAll; the list is not synchronized.
     */
    private static final List<Texture2D> textures = new ArrayList<>();
    private static final int PKM_HEADER_SIZE = 16;

    public int textureId;

    /**
     * Wraps an existing GL texture.
     */
    public Texture2D(int textureId) {
        this.textureId = textureId;
        textures.add(this);
    }

    /**
     * True when the data starts with the ETC1 "PKM " magic. Moves the position.
     */
    public static boolean isCompressed(ByteBuffer data) {
        // The length check comes first, so a buffer shorter than the header returns false without
        // reading; the && chain stops at the first byte that does not match.
        return data.remaining() >= PKM_HEADER_SIZE && data.get() == 'P' && data.get() == 'K'
                && data.get() == 'M' && data.get() == ' ';
    }

    /**
     * An ETC1 PKM file: 16-byte header (sizes big-endian, the image's own width and height at
     * bytes 12 and 14), then the blocks.
     */
    public static Texture2D readCompressed(ByteBuffer data) {
        int start = data.position();
        int width = (data.get(start + 12) & 0xff) << 8 | data.get(start + 13) & 0xff;
        int height = (data.get(start + 14) & 0xff) << 8 | data.get(start + 15) & 0xff;
        data.position(start + PKM_HEADER_SIZE);
        // ETC1 codes each 4x4 block in 8 bytes, half a byte per pixel, over sizes rounded up to
        // multiples of 4: 100x50 gives 100 * 52 / 2 = 2600 bytes.
        int size = ((width + 3) & ~3) * ((height + 3) & ~3) / 2;
        Texture2D texture = create();
        // slice() begins at the first block because the position was moved past the header just
        // above.
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0, size, data.slice());
        return texture;
    }

    /**
     * Int width and height, then width * height RGBA bytes, rows from the top.
     */
    public static Texture2D readRaw(ByteBuffer data) {
        int width = data.getInt();
        int height = data.getInt();
        Texture2D texture = create();
        // The slice starts right after the two ints, so the pixels must follow them directly.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, data.slice());
        return texture;
    }

    private static Texture2D create() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return new Texture2D(id[0]);
    }

    public static void releaseAll() {
        for (Texture2D texture : textures)
            GLES20.glDeleteTextures(1, new int[] {texture.textureId}, 0);
        textures.clear();
    }
}
