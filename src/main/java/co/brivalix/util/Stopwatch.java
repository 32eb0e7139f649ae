/*
 * Elapsed time is System.nanoTime() minus startNanos, in nanoseconds.
 */
package co.brivalix.util;

/**
 * Started when constructed.
 */
public class Stopwatch {
    public final long startNanos = System.nanoTime();
}
