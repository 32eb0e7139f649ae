/*
 * An SDKException subclass that carries only a message, with no cause attached.
 */
package co.brivalix.sdk.uniform;

import co.brivalix.errorhandling.SDKException;

/**
 * A material's data cannot be used to draw it.
 */
public class UniformException extends SDKException {
    public UniformException(String message) {
        super(message);
    }
}
