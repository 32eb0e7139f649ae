/*
 * Implemented by subscribers to EventSignal, which checks isOneShot on each fire.
 */
package co.brivalix.util;

public interface SignalListener {
    /**
     * A one-shot listener is dropped after its first call.
     */
    boolean isOneShot();

    void onSignal(Object[] args);
}
