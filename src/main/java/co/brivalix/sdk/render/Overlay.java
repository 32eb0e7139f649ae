/*
 * Animates the alpha of a black full-screen layer through update calls and draws it with
 * ClearColor. Callers call update once per frame with the elapsed seconds, then call draw.
 */
package co.brivalix.sdk.render;

import co.brivalix.sdk.Callback;

/**
 * Black over the whole view, its alpha faded linearly: in to 0, out to 1. A fade's callback is
 * called once, on the first update at or past its duration.
 */
public class Overlay {
    private float alpha;
    private float from;
    private float to;
    private float duration;
    private float elapsed;
    private boolean fading;
    private Callback callback;

    public Overlay(float alpha) {
        this.alpha = alpha;
    }

    public void fadeIn(float seconds, Callback callback) {
        fade(0, seconds, callback);
    }

    public void fadeOut(float seconds, Callback callback) {
        fade(1, seconds, callback);
    }

    /**
     * A new fade replaces the running one (and its callback), starting from the current alpha.
     */
    private void fade(float target, float seconds, Callback callback) {
        from = alpha;
        to = target;
        duration = seconds;
        elapsed = 0;
        fading = true;
        this.callback = callback;
    }

    public void update(float deltaTime) {
        if (!fading)
            return;
        elapsed += deltaTime;
        if (elapsed < duration) {
            // For example, fading from 1 to 0 over 2 s gives 1 - 0.5/2 = 0.75 after 0.5 s; a zero
            // duration jumps straight to the end on the first update.
            alpha = from + (to - from) * elapsed / duration;
            return;
        }
        alpha = to;
        fading = false;
        Callback done = callback;
        // The field is cleared before the call, so a callback that starts another fade keeps that
        // fade's own callback.
        callback = null;
        if (done != null)
            done.onComplete();
    }

    public void draw() {
        if (alpha > 0)
            ClearColor.draw(0, 0, 0, alpha);
    }
}
