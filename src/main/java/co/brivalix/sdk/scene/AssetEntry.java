/*
 * Reads eight bytes, two ints in the buffer's byte order, and leaves the position just past them.
 */
package co.brivalix.sdk.scene;

import java.nio.ByteBuffer;

/**
 * An asset's id (shared with its data chunk) and type number (see AssetType).
 */
public class AssetEntry {
    public int id;
    public int type;

    public AssetEntry(ByteBuffer data) {
        id = data.getInt();
        type = data.getInt();
    }
}
