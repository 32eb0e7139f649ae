/*
 * Reads a type string and a name string, then hands the buffer to the constructor for that type,
 * which reads the type's own fields; type and name are stored on the result.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;

/**
 * One object of a scene file: a type string, a name string, then the fields of that type. A type
 * with no reader here has no fields.
 */
public class SceneObject {
    /**
     * Format of the file being read; SceneFile sets it before reading any object.
     */
    public static int formatVersion;

    public String type;
    public String name;

    public static SceneObject read(ByteBuffer data) {
        String type = BufferUtil.readString(data);
        String name = BufferUtil.readString(data);
        SceneObject object;
        switch (type) {
            case "TheaterDescription":
                object = new TheaterDescription(data);
                break;
            case "RenderObject":
                object = new RenderObjectDescription(data);
                break;
            default:
                object = new SceneObject();
                break;
        }
        // Set after construction, so subclass constructors cannot see their own type or name.
        object.type = type;
        object.name = name;
        return object;
    }
}
