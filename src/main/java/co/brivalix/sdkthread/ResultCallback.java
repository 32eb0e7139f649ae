/*
 * Receives three strings in one call: a URL, an error and a body.
 */
package co.brivalix.sdkthread;

public interface ResultCallback {
    void onResult(String url, String error, String body);
}
