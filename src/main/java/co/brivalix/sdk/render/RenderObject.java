/*
 * A base scene node: Theater calls attach once when it is added, then update with the frame delta,
 * and draw once per eye. The default draw hands off to the attached MeshRenderer, so an object
 * without one draws nothing.
 */
package co.brivalix.sdk.render;

/**
 * Something a Theater updates each frame and draws each eye, through its MeshRenderer if it has
 * one. Subclasses override the hooks.
 */
public class RenderObject {
    public String name;
    public int renderQueue;
    public MeshRenderer meshRenderer;

    public void setRenderer(MeshRenderer renderer) {
        meshRenderer = renderer;
    }

    public MeshRenderer getRenderer() {
        return meshRenderer;
    }

    /**
     * Called when the object is added to a theater, on the GL thread.
     */
    public void attach(Theater theater) {
    }

    public void update(float deltaTime) {
    }

    public void draw(float[] view, float[] perspective) {
        if (meshRenderer != null)
            meshRenderer.draw(view, perspective);
    }
}
