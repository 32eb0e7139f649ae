/*
 * Checks two render pieces. A Theater updates and draws its RenderObjects sorted by renderQueue,
 * whatever order they were added in, and finds components by class. An Overlay fade calls back
 * exactly once after its time has passed.
 */
package co.brivalix.sdk.render;

import static org.junit.Assert.*;

import co.brivalix.sdk.video.RaycastNavigator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    @Test
    public void theaterRunsObjectsInQueueOrder() {
        List<String> calls = new ArrayList<>();
        Theater t = new Theater();
        // Added out of order, 3000 first, so the result shows sorting rather than insertion order.
        for (int queue : new int[] {3000, 1000, 2000}) {
            RenderObject o = new RenderObject() {
                public void update(float dt) {
                    calls.add("u" + renderQueue);
                }

                public void draw(float[] view, float[] perspective) {
                    calls.add("d" + renderQueue);
                }
            };
            o.renderQueue = queue;
            t.add(o);
        }
        TheaterSettings settings = new TheaterSettings();
        t.add(settings);
        t.start();
        t.update();
        t.draw(new float[16], new float[16], 0, false);
        // Every update runs before any draw, both in ascending queue order.
        assertEquals(List.of("u1000", "u2000", "u3000", "d1000", "d2000", "d3000"), calls);
        assertSame(settings, t.getComponent(TheaterSettings.class));
        // getComponent returns null when no object of that class was added.
        assertNull(t.getComponent(RaycastNavigator.class));
    }

    @Test
    public void overlayFadeCallsBackOnceAfterItsTime() {
        int[] calls = {0};
        Overlay overlay = new Overlay(0);
        overlay.fadeOut(1, () -> calls[0]++);
        // Half of the 1 s fade has passed, and the draw in between must not fire the callback
        // either.
        overlay.update(0.5f);
        overlay.draw();
        assertEquals(0, calls[0]);
        overlay.update(0.5f);
        overlay.update(1);
        // After 0.5 + 0.5 + 1 seconds the callback has run once; time past the end does not repeat
        // it.
        assertEquals(1, calls[0]);
    }
}
