/*
 * Declares a no-argument completion hook that carries neither a result nor an error.
 */
package co.brivalix.sdk;

public interface Callback {
    void onComplete();
}
