/*
 * Prepares an SDK test run. service() registers the config answer on an AdService and writes the
 * cache file holding that service's config base URL. start() then calls Initialize and waits until
 * its background start thread is gone, and Flow.start runs the two in that order. waitFor drains
 * Robolectric's main looper on every poll, so callbacks the SDK posts to the main thread run while
 * a test waits. request() builds on waitFor to find a recorded request by path prefix.
 */
package co.brivalix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import adservice.AdService;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.storage.CacheDirectory;

import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in ad service with a config that points every channel at it, and the SDK's start
 * against it.
 */
public final class Fixture {
    public static final String PUBLISHER = "pub1";
    /**
     * The JSON is written with single quotes to avoid escaping and turned into double quotes at
     * the end. The final Disabled entry is written out by hand so that the array closes without
     * the trailing comma that event() adds.
     */
    public static final String CONFIG = ("{'SDKConfig': {'ValidFor': '00:15:00', 'SceneURL': '{base}/scene.isf',"
            + " 'AdChannel': {'URL': '{base}/vast', 'SendAdAnalyticsEvents': true, 'MaxBufferingTime': 2, 'AdPreloadThreshold': 25},"
            + " 'AnalyticsChannel': {'URL': '{base}/analytics', 'Events': ["
            + event("AdView", "True") + event("AdViewFinished", "True")
            + event("ComfortWidget", "True", "ComfortData", "Device", "PerformanceData", "GameState")
            + event("HMDRemoval", "True", "ComfortData", "HMDRemoval", "PerformanceData")
            + event("SessionStart", "True", "Device") + event("SessionEnd", "True", "SessionData")
            + event("AdEvent", "True", "AdEventData") + event("Error", "True", "ErrorEventData", "GameState", "Device")
            + "{'Name': 'Disabled', 'Enabled': 'False', 'Data Blobs': []}]},"
            + " 'ErrorChannel': {'URL': '{base}/error', 'Errors': [{'Name': 'SDKException', 'Log Odds': '1',"
            + " 'Log Remote': 'True', 'Log Local': 'True', 'Data Blobs': ['GameState']}]}}}").replace('\'', '"');

    private Fixture() {}

    /**
     * For example, event("SessionStart", "True", "Device") gives {'Name': 'SessionStart',
     * 'Enabled': 'True', 'Data Blobs': ['Device']}, followed by ", ". With no blobs, the list is
     * [].
     */
    private static String event(String name, String enabled, String... blobs) {
        return "{'Name': '" + name + "', 'Enabled': '" + enabled + "', 'Data Blobs': ["
                + (blobs.length == 0 ? "" : "'" + String.join("', '", blobs) + "'") + "]}, ";
    }

    public static AdService service() throws IOException {
        AdService service = new AdService();
        service.answer("/config/" + PUBLISHER, 200, CONFIG);
        Application app = RuntimeEnvironment.getApplication();
        // The cache directory must be set up before getCacheDirPath is used on the next line.
        CacheDirectory.initFromContext(app);
        try (FileWriter writer = new FileWriter(CacheDirectory.getCacheDirPath() + "sdkconfig.cfg")) {
            // The written base plus PUBLISHER gives "/config/pub1", the path answered above.
            writer.write(service.baseUrl() + "/config/\n");
        }
        return service;
    }

    public static void start() {
        BrivalixSDK.Initialize(RuntimeEnvironment.getApplication(), PUBLISHER);
        awaitStart();
    }

    /** Waits for Initialize's background start to end. */
    public static void awaitStart() {
        // The start thread is found only by its name, and the wait ends once no live thread
        // carries that name.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BrivalixSDK start")));
    }

    public static void waitFor(BooleanSupplier condition) {
        // This sets a 10 s deadline. fail throws an AssertionError, which also ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in 10 s");
            // Robolectric's main looper does not run by itself, so tasks posted to it run only
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the SDK's background threads time to make progress between
                // checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interruption is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    public static AdService.Request request(AdService service, String pathPrefix) {
        // A one-element array lets the lambda hand back the match, since captured locals must be
        // effectively final.
        AdService.Request[] found = new AdService.Request[1];
        waitFor(() -> {
            for (AdService.Request request : service.requests()) {
                // This is a prefix match, so a path with a query string still matches. The first
                // recorded match is returned.
                if (request.path.startsWith(pathPrefix)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
