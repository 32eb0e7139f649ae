/*
 * Enumerates two headset kinds, each with a public, mutable display label.
 */
package co.brivalix.sdk;

public enum HeadsetType {
    Oculus("Oculus"),
    Cardboard("Cardboard");

    public String label;

    private HeadsetType(String label) {
        this.label = label;
    }
}
