/*
 * Holds a scene's RenderObjects and drives them frame by frame. add attaches each object at once,
 * start sorts them by render queue, update advances them with a measured delta, and draw clears
 * the current viewport and then draws every object for one eye. Objects added after start stay at
 * the end until start runs again.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES20;

import co.brivalix.ads.controllers.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scene: its objects, updated and drawn in render-queue order once start() has sorted them.
 */
public class Theater {
    public List<RenderObject> objects = new ArrayList<>();
    public TheaterSettings settings;
    /**
     * Opaque black by default; it is the clear colour for every eye.
     */
    public Color clearColor = new Color(0, 0, 0, 1);
    /**
     * The eye being drawn (0 left, 1 right), for objects that draw each eye differently.
     */
    public int eye;
    /**
     * 0 means no update has happened yet, which makes the first delta 0.
     */
    private long lastUpdate;
    private float deltaTime;
    private final int[] viewport = new int[4];

    public void add(RenderObject object) {
        objects.add(object);
        object.attach(this);
    }

    /**
     * Sorts by renderQueue; objects with equal queues keep the order they were added in.
     */
    public void start() {
        Collections.sort(objects, (a, b) -> Integer.compare(a.renderQueue, b.renderQueue));
    }

    /**
     * The delta is the time since the previous update, in seconds (0 on the first).
     */
    public void update() {
        long now = System.nanoTime();
        // Example: two updates 16,666,667 ns apart give a delta of 0.0166667 s.
        deltaTime = lastUpdate == 0 ? 0 : (now - lastUpdate) / 1e9f;
        lastUpdate = now;
        for (RenderObject object : objects)
            object.update(deltaTime);
    }

    public float getDeltaTime() {
        return deltaTime;
    }

    /**
     * Draws one eye (0 left, 1 right) from the view matrix given.
     */
    public void draw(float[] view, float[] perspective, int eye, boolean multiview) {
        // Set before any object draws, so objects can read the current eye from the theater.
        this.eye = eye;
        // The eyes may share one framebuffer side by side, and glClear ignores the viewport: the
        // scissor box keeps this eye's clear to its own part.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Disabled again so the objects draw without a scissor box.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        for (RenderObject object : objects)
            object.draw(view, perspective);
    }

    /**
     * The first object of that class, or null.
     */
    public <T> T getComponent(Class<T> type) {
        // Searches in list order, so after start() the match with the lowest render queue wins;
        // subclasses of the type match too.
        for (RenderObject object : objects) {
            if (type.isInstance(object))
                return type.cast(object);
        }
        return null;
    }
}
