/*
 * Gives SDK failures a common checked type, so one handler can log and report them, with or
 * without a wrapped cause.
 */
package co.brivalix.errorhandling;

/**
 * Base of the SDK's own exceptions. BrivalixSDK.HandleError looks its config entry up by the
 * subclass's simple name.
 */
public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String detailMessage) {
        super(detailMessage);
    }

    public SDKException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
