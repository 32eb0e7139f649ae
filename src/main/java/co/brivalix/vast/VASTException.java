/*
 * Pairs the SDK's exception message and cause with a VAST error code. The two-argument constructor
 * delegates with code 0, so failures that carry no code read as 0 from getCode.
 */
package co.brivalix.vast;

import co.brivalix.errorhandling.SDKException;

/**
 * A failure to fetch, parse or play a VAST ad. The code is the VAST error code, 0 when none.
 */
public class VASTException extends SDKException {
    private static final long serialVersionUID = 1L;
    private final int code;

    public VASTException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public VASTException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
