/*
 * Sends tracking GETs without blocking the caller. Each ping starts its own thread named
 * "UrlPinger", so nothing comes back to the caller and a slow server delays nobody.
 */
package co.brivalix.vast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fire-and-forget tracking requests.
 */
public class UrlPinger {
    private UrlPinger() {}

    /**
     * Sends a GET to the URL on a new thread and returns at once; the answer and any failure are
     * ignored.
     */
    public static void ping(String url) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // openConnection alone sends nothing; asking for the response code is what makes
                // the request go out and waits for its status.
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                // Tracking is best effort.
            }
        }, "UrlPinger").start();
    }
}
