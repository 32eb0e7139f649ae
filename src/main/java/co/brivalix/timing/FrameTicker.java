/*
 * Integer division makes the ticks 16 ms and 100 ms long. If waitForTick is called 50 ms late at
 * the fast rate, it returns at once and sets the next tick 16 ms from now.
 */
package co.brivalix.timing;

/**
 * Paces a polling loop at a fixed rate of ticks per second.
 */
public class FrameTicker {
    private static final long FAST_TICK_MS = 1000 / 60;
    private static final long SLOW_TICK_MS = 1000 / 10;
    private final long tickMs;
    private long nextTick;

    /**
     * True ticks at 60 Hz, false at 10 Hz.
     */
    public FrameTicker(boolean fast) {
        tickMs = fast ? FAST_TICK_MS : SLOW_TICK_MS;
        nextTick = System.currentTimeMillis() + tickMs;
    }

    /**
     * Sleeps until the next tick. A late caller is not made to catch up on missed ticks.
     */
    public void waitForTick() throws InterruptedException {
        long now = System.currentTimeMillis();
        if (nextTick > now)
            Thread.sleep(nextTick - now);
        nextTick = Math.max(nextTick, now) + tickMs;
    }
}
