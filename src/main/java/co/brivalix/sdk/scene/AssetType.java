/*
 * Maps asset type numbers to constants; fromValue scans the values in order, so fromValue(2) gives
 * Material and fromValue(7) gives Unknown.
 */
package co.brivalix.sdk.scene;

/**
 * The type numbers of asset entries; any other number is Unknown.
 */
public enum AssetType {
    Mesh(0),
    Texture2D(1),
    Material(2),
    MaterialWithSource(3),
    Unknown(-1);

    private final int value;

    AssetType(int value) {
        this.value = value;
    }

    public static AssetType fromValue(int value) {
        for (AssetType type : values()) {
            if (type.value == value)
                return type;
        }
        return Unknown;
    }
}
