/*
 * Has a single method, so a lambda can serve as a command.
 */
package co.brivalix.sdkthread;

/**
 * A piece of work run on the SDK's background thread.
 */
public interface SDKThreadCommand {
    void run();
}
