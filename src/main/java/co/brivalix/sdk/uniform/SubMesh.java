/*
 * A mutable pair of ints, a first index and a count, with no range checks.
 */
package co.brivalix.sdk.uniform;

/**
 * A range of a mesh's indices that a material draws.
 */
public class SubMesh {
    public int start;
    public int count;

    public SubMesh(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
