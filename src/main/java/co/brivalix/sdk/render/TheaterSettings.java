/*
 * A RenderObject that adds two public pixel dimensions and does no drawing of its own.
 */
package co.brivalix.sdk.render;

/**
 * The theater's size in pixels.
 */
public class TheaterSettings extends RenderObject {
    public int width;
    public int height;
}
