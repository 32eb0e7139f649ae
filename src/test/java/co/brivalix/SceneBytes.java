/*
 * Builds scene-file bytes for tests. put appends typed little-endian values to one growing buffer,
 * chunk frames a payload with an id and a length, and file prepends the header and can deflate the
 * body. theater combines mesh, rawTexture and material chunks into the screen scene that Flow
 * serves as scene.isf.
 */
package co.brivalix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/** Writes scene files in the SDK's format (see SceneFile), little-endian. */
public final class SceneBytes {
    /**
     * Each instance owns one buffer; bytes() copies it out, and put keeps appending to it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Appends Strings (int length + UTF-8), Integers, Floats, Shorts and byte arrays. */
    public SceneBytes put(Object... values) {
        for (Object v : values) {
            if (v instanceof String) {
                // A string goes in as its UTF-8 byte count as an int, then the bytes, through a
                // recursive put. For example, "ab" takes 4 + 2 bytes.
                byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                put(b.length, b);
            } else if (v instanceof byte[]) {
                // A byte array is copied as is, with no length prefix. chunk adds the length
                // itself where one is needed.
                out.writeBytes((byte[]) v);
            } else {
                // A Float or Integer fills all 4 bytes, while a Short fills only 2. Writing up to
                // position() keeps shorts at 2 bytes. Any other type fails the Integer cast.
                ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                if (v instanceof Float) b.putFloat((Float) v);
                else if (v instanceof Short) b.putShort((Short) v);
                else b.putInt((Integer) v);
                out.write(b.array(), 0, b.position());
            }
        }
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    /** Header (name, flag, asset and object counts), then the body, deflated when compressed. */
    public static byte[] file(boolean compressed, int assets, int objects, byte[] body) {
        byte[] b = body;
        if (compressed) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // Closing the DeflaterOutputStream finishes the zlib stream, so toByteArray below sees
            // the complete output.
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(body);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            b = z.toByteArray();
        }
        // The header is the string "scene", one flag byte, then the asset and object counts as
        // ints. The body follows with no length of its own.
        return new SceneBytes().put("scene", new byte[] {(byte) (compressed ? 1 : 0)}, assets, objects, b).bytes();
    }

    public static byte[] chunk(int id, byte[] data) {
        // The layout is an int id, an int byte length, and then the data.
        return new SceneBytes().put(id, data.length, data).bytes();
    }

    /** One triangle: 3 vertices (position, uv, normal), 3 indices. */
    public static byte[] mesh() {
        SceneBytes m = new SceneBytes().put(3);
        for (int i = 0; i < 3; i++)
            m.put((float) (i % 2), (float) (i / 2), 0f, 0f, 0f, 0f, 0f, 1f);
        // The index count is an int, and the three indices are 2-byte shorts.
        return m.put(3, (short) 0, (short) 1, (short) 2).bytes();
    }

    /** A 1x1 RGBA texture. */
    public static byte[] rawTexture() {
        // The width and height are ints, followed by 4 raw bytes for the single pixel.
        return new SceneBytes().put(1, 1, new byte[] {1, 2, 3, 4}).bytes();
    }

    /** A 4x4 ETC1 texture: "PKM " header (big-endian sizes), then one 8-byte block. */
    public static byte[] etc1Texture() {
        return new SceneBytes().put("PKM 10".getBytes(), new byte[] {0, 0, 0, 4, 0, 4, 0, 4, 0, 4},
                new byte[8]).bytes();
    }

    /** A MaterialWithSource chunk; each property pair is a name and a texture id. */
    public static byte[] material(String name, String subShader, String fallback, Object... properties) {
        // The property count is half the varargs, so the properties must come in pairs.
        SceneBytes m = new SceneBytes().put(fallback, name, subShader, "Opaque", properties.length / 2);
        for (int i = 0; i < properties.length; i += 2)
            m.put(properties[i], properties[i + 1], 1f, 1f, 0f, 0f);
        return m.put(1, 0, 3).bytes();
    }

    /**
     * A theater description (1920x1080) and one "ScreenShader" object (mesh 1, material 3), then
     * assets: mesh 1, the material 3 (before its texture), raw texture 2.
     */
    public static byte[] theater(boolean compressed) {
        // Three asset chunks follow in id order 1, 2, 3. The material's _MainTex refers to texture
        // id 2, which is the raw texture chunk.
        return file(compressed, 3, 2, new SceneBytes()
                .put(2, "TheaterDescription", "theater", 1920, 1080, "RenderObject", "screen", 1, 3, 2000)
                .put(3, 1, 0, 3, 3, 2, 1)
                .put(chunk(1, mesh()), chunk(2, rawTexture()), chunk(3, material("ScreenShader", "", "Diffuse", "_MainTex", 2)))
                .bytes());
    }
}
