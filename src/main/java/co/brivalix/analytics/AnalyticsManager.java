/*
 * submitEvent, track, reportBillableEvent and reportError check the config on the caller's thread,
 * then hand off to post, which queues the work on the single analytics thread. There each report
 * is built as a JSON object: Name, Message when there is one, then one object per listed blob.
 * blobData fills each blob from the event, the stored blob values, the session or the device.
 * setBlobValue queues onto the same thread, which is why blobValues needs no lock.
 */
package co.brivalix.analytics;

import android.os.Build;

import co.brivalix.ads.AdAnalyticsEvent;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdkthread.RemotePostTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the SDK's JSON reports and posts them. A report holds the event's "Name" and one object
 * per data blob the config lists for the event. The blob values, the report building and the posts
 * all live on one background thread, so reports leave in the order they were made and see every
 * earlier setBlobValue.
 */
public class AnalyticsManager {
    /**
     * A single-thread executor runs queued tasks one at a time, in order; the daemon flag keeps it
     * from holding the process alive.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrivalixSDK analytics");
        t.setDaemon(true);
        return t;
    });
    /** Blob name to its values; touched only on the analytics thread. */
    private final Map<String, Map<String, Object>> blobValues = new HashMap<>();

    /**
     * Drops the event when the config disables it. An event the config does not list is sent with
     * its name only.
     */
    public void submitEvent(Event event) {
        SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
        // A disabled event queues nothing at all.
        if (!config.isEventEnabled(event)) {
            return;
        }
        // Events carry no message, so their reports have no Message field.
        post(config.getAnalyticsUrl(), event.eventName, null, event, config.getEventBlobs(event));
    }

    /**
     * Ad events, sent only while the config's SendAdAnalyticsEvents is on.
     */
    public void track(Event event) {
        if (BrivalixSDK.GetCurrentConfiguration().isSendAdAnalyticsEvents()) {
            submitEvent(event);
        }
    }

    /**
     * Kept for the reports that list the blob, until replaced.
     */
    public void setBlobValue(String blob, String key, Object value) {
        // Queued like the reports, so a report queued before this call does not see the value and
        // any report queued later does.
        thread.execute(() -> {
            Map<String, Object> values = blobValues.get(blob);
            if (values == null)
                blobValues.put(blob, values = new HashMap<>());
            values.put(key, value);
        });
    }

    /**
     * Posts a billable ad event report to the analytics URL plus the query (which starts with
     * "?"), whatever the event switches say.
     */
    public void reportBillableEvent(String query) {
        SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
        AdAnalyticsEvent event = new AdAnalyticsEvent("Billable");
        // The query is appended as-is; for example, "?a=1" gives the analytics URL followed by
        // "?a=1". Neither isEventEnabled nor SendAdAnalyticsEvents is checked.
        post(config.getAnalyticsUrl() + query, event.eventName, null, event, config.getEventBlobs(event));
    }

    /**
     * Posts an error report: the exception's simple class name, its message and the given blobs.
     */
    public void reportError(String url, SDKException error, List<String> dataBlobs) {
        // No event is given, so each listed blob is filled from stored values, the session or the
        // device.
        post(url, error.getClass().getSimpleName(), error.getMessage(), null, dataBlobs);
    }

    private void post(String url, String name, String message, Event event, List<String> dataBlobs) {
        thread.execute(() -> {
            try {
                JSONObject report = new JSONObject();
                report.put("Name", name);
                // org.json drops a key put with a null value, so a null message leaves Message
                // out.
                report.put("Message", message);
                // The event's own data is built here, on the analytics thread, once per report.
                AnalyticsEvent own = event instanceof AnalyticsSource
                        ? ((AnalyticsSource) event).toAnalyticsEvent() : null;
                if (dataBlobs != null) {
                    for (String blob : dataBlobs) {
                        report.put(blob, new JSONObject(blobData(blob, own)));
                    }
                }
                // The post runs directly on this thread, so the next queued report waits until it
                // returns.
                new RemotePostTask(url, report.toString()).run();
            } catch (JSONException e) {
                // A report that fails to build is logged and dropped; later reports still go out.
                BrivalixSDK.Log.error("Could not build report " + name + ": " + e.getMessage());
            }
        });
    }

    /**
     * A blob comes from the event itself, else the values set for it, the session or the device;
     * a blob nobody fills is empty.
     */
    private Map<String, Object> blobData(String blob, AnalyticsEvent own) {
        // The event's own blob wins over any stored or built-in values.
        if (own != null && blob.equals(own.type)) {
            return own.data;
        }
        if (blobValues.containsKey(blob)) {
            return blobValues.get(blob);
        }
        SessionData session = BrivalixSDK.GetSessionData();
        // Without a session, a "SessionData" blob falls through to an empty map.
        if (blob.equals("SessionData") && session != null) {
            return session.toAnalyticsEvent().data;
        }
        Map<String, Object> data = new HashMap<>();
        // Built fresh for every report from the Build constants.
        if (blob.equals("Device")) {
            data.put("Manufacturer", Build.MANUFACTURER);
            data.put("Model", Build.MODEL);
            data.put("OSVersion", Build.VERSION.RELEASE);
            data.put("SDKInt", Build.VERSION.SDK_INT);
        }
        return data;
    }
}
