/*
 * Checks what the analytics side of the SDK posts. Each test starts the SDK against a local
 * AdService, optionally with an edited config, then triggers reports through UnityInterface or
 * BrivalixSDK.Analytics. It then searches the service's recorded requests for JSON bodies with a
 * given Name. Reports are sent asynchronously, so every check reads through reports, which polls
 * with Fixture.waitFor. started, reports and submit are public and HandleErrorTest imports them
 * statically, so their signatures are shared with that class.
 */
package co.brivalix.analytics;

import static org.junit.Assert.*;

import android.os.Build;
import android.util.JsonReader;

import adservice.AdService;
import co.brivalix.Fixture;
import co.brivalix.ads.AdAnalyticsEvent;
import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.errorhandling.ErrorConfig;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdkthread.RemotePostTask;

import java.io.StringReader;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /** Starts the SDK; its config with (from, to) replacements. */
    public static AdService started(String... fromTo) throws Exception {
        AdService s = Fixture.service();
        String config = Fixture.CONFIG;
        // Each pair must occur verbatim in the config; the assert fails the test at once instead
        // of letting a misspelt key leave the config silently unchanged. An odd number of
        // arguments throws on fromTo[i + 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(config.contains(fromTo[i]));
            config = config.replace(fromTo[i], fromTo[i + 1]);
        }
        // Served before Fixture.start, so the SDK's first config fetch already sees the
        // replacements.
        s.answer("/config/" + Fixture.PUBLISHER, 200, config);
        Fixture.start();
        return s;
    }

    /** Waits for n reports at path whose "Name" is name (n 0: all so far). */
    public static List<JSONObject> reports(AdService s, String path, String name, int n) {
        List<JSONObject> out = new ArrayList<>();
        Fixture.waitFor(() -> {
            // The predicate runs on every poll, so it rebuilds the list from scratch each time
            // instead of adding duplicates.
            out.clear();
            for (AdService.Request r : s.requests()) {
                try {
                    // Bodies of other paths parse as an empty object, which has no Name and never
                    // matches; a body at path that isn't JSON fails the test through the
                    // AssertionError.
                    JSONObject o = new JSONObject(r.path.equals(path) ? r.text() : "{}");
                    if (name.equals(o.optString("Name"))) out.add(o);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // With n 0 the first poll already succeeds, so the list is whatever matched at that
            // moment. Tests use this for "nothing was sent" checks, after waiting on a later
            // report so that earlier ones had their chance to arrive.
            return out.size() >= n;
        });
        return out;
    }

    static JSONObject blob(AdService s, String name, String blob) throws Exception {
        // Waits for one report named name and returns its nested object under the key blob; later
        // reports with the same name are ignored.
        return reports(s, "/analytics", name, 1).get(0).getJSONObject(blob);
    }

    public static void submit(String name) {
        Event e = new Event();
        e.eventName = name;
        BrivalixSDK.Analytics.submitEvent(e);
    }

    @Test
    public void comfortRating() throws Exception {
        AdService s = started();
        UnityInterface.SubmitComfortRating(4, "fine");
        JSONObject r = reports(s, "/analytics", "ComfortWidget", 1).get(0);
        // Exactly five top-level keys: Name, ComfortData, Device, PerformanceData and GameState.
        assertEquals(5, r.length());
        JSONObject c = r.getJSONObject("ComfortData");
        assertEquals("4 fine", c.get("Rating") + " " + c.get("Comment"));
        assertEquals(Build.MODEL, r.getJSONObject("Device").getString("Model"));
        assertTrue(r.has("PerformanceData") && r.has("GameState"));
    }

    @Test
    public void hmdRemoval() throws Exception {
        AdService s = started();
        UnityInterface.OnHMDRemoval();
        UnityInterface.OnHMDRemoval(1f, 2f, 3.5f);
        List<JSONObject> r = reports(s, "/analytics", "HMDRemoval", 2);
        // The call without arguments sends an empty HMDRemoval object. The positional call sends
        // X, Y and Z, which sum to 1 + 2 + 3.5 = 6.5.
        assertEquals(0, r.get(0).getJSONObject("HMDRemoval").length());
        JSONObject at = r.get(1).getJSONObject("HMDRemoval");
        assertEquals(6.5, at.getDouble("X") + at.getDouble("Y") + at.getDouble("Z"), 0);
    }

    @Test
    public void performanceData() throws Exception {
        AdService s = started();
        UnityInterface.SetUnityCallbacks(null);
        UnityInterface.SubmitPerformanceData(new float[] {10, 20}, 1);
        UnityInterface.SubmitPerformanceData(new float[] {30}, 2);
        UnityInterface.OnHMDRemoval();
        JSONObject p = blob(s, "HMDRemoval", "PerformanceData");
        // Two submissions carry three samples, 10, 20 and 30, giving Count 3, Mean 20, Min 10 and
        // Max 30. Dropped is the sum of the second arguments, 1 + 2 = 3.
        assertEquals("3 20 10 30 3", p.get("Count") + " " + p.get("Mean") + " " + p.get("Min") + " "
                + p.get("Max") + " " + p.get("Dropped"));
    }

    @Test
    public void quitEndsSession() throws Exception {
        AdService s = started();
        UnityInterface.OnQuit();
        JSONObject d = blob(s, "SessionEnd", "SessionData");
        // Duration must equal End minus Start, whatever unit those longs are in.
        assertEquals(d.getLong("End") - d.getLong("Start"), d.getLong("Duration"));
    }

    @Test
    public void gameState() throws Exception {
        AdService s = started();
        UnityInterface.SubmitGameState("s", "x");
        UnityInterface.SubmitGameState("i", 3);
        UnityInterface.SubmitGameState("f", 1.5f);
        UnityInterface.SubmitGameState("d", 2.25);
        UnityInterface.SubmitGameState("b", true);
        // The second "i" replaces 3 with 4: game state is keyed by name and the last value wins.
        UnityInterface.SubmitGameState("i", 4);
        UnityInterface.SubmitComfortRating(1, "");
        JSONObject g = blob(s, "ComfortWidget", "GameState");
        assertEquals("x 4 1.5 2.25 true", g.get("s") + " " + g.get("i") + " " + g.get("f") + " " + g.get("d")
                + " " + g.get("b"));
    }

    @Test
    public void adEventPrefersExplicitValues() throws Exception {
        AdService s = started();
        AdTransactionDetails tx = new AdTransactionDetails("p");
        tx.transactionId = "t";
        tx.adId = "a";
        // The explicit map and the deviceId set below take precedence: Event reports "Over" rather
        // than the event name "Click", and DeviceID reports "dev".
        AdAnalyticsEvent e = new AdAnalyticsEvent("Click", Map.of("Event", "Over"), tx);
        e.deviceId = "dev";
        BrivalixSDK.Analytics.track(e);
        JSONObject d = blob(s, "AdEvent", "AdEventData");
        assertEquals("p t a dev Over", d.get("PlacementID") + " " + d.get("TransactionID") + " " + d.get("AdID")
                + " " + d.get("DeviceID") + " " + d.get("Event"));
    }

    @Test
    public void billableEvent() throws Exception {
        AdService s = started();
        BrivalixSDK.Analytics.reportBillableEvent("?ic=1&data=abc");
        // The argument's leading "?" is dropped and the rest becomes the query string of the
        // /analytics request.
        assertEquals("ic=1&data=abc", Fixture.request(s, "/analytics").query);
    }

    @Test
    public void remotePostTask() throws Exception {
        AdService s = new AdService();
        s.answer("/p", 200, "ok");
        // A body with a non-ASCII character must arrive with the same text.
        new RemotePostTask(s.baseUrl() + "/p", "h\u00e9").run();
        assertEquals("h\u00e9", Fixture.request(s, "/p").text());
        // Stopping the service first makes the third post fail to connect.
        s.stop();
        List<String> errors = new ArrayList<>();
        new RemotePostTask("no url", "b", (u, e, b) -> errors.add(e)).run();
        new RemotePostTask(s.baseUrl() + "/p", "b", (u, e, b) -> errors.add(e)).run();
        // The callback receives one error string per failure. A malformed URL gives "InvalidURL"
        // and a refused connection gives "Unable to open connection".
        assertEquals(Arrays.asList("InvalidURL", "Unable to open connection"), errors);
    }

    /** Disabled: dropped; unlisted: name only; ad events with SendAdAnalyticsEvents off: dropped. */
    @Test
    public void configDecidesWhatIsSent() throws Exception {
        // The config must contain the quoted true form exactly, or started fails.
        AdService s = started("\"SendAdAnalyticsEvents\": true", "\"SendAdAnalyticsEvents\": false");
        BrivalixSDK.Analytics.track(new AdAnalyticsEvent("Click"));
        submit("Disabled");
        submit("Unlisted");
        // Waiting for Unlisted, submitted last, gives the two earlier submissions time to arrive
        // before the zero count below is taken; its single key is Name.
        assertEquals(1, reports(s, "/analytics", "Unlisted", 1).get(0).length());
        assertEquals(0, reports(s, "/analytics", "Disabled", 0).size() + reports(s, "/analytics", "AdEvent", 0).size());
    }

    /** Each entry reads one object and skips unknown keys. */
    @Test
    public void configEntriesReadOneObject() throws Exception {
        // Single quotes become double quotes, so the JSON needs no escaping in Java.
        JsonReader in = new JsonReader(new StringReader(("[{'X': {'Name': 'no'}, 'Name': 'A', 'Enabled': 'True'},"
                + " {'Q': [1], 'Name': 'E', 'Log Odds': '0.25'}]").replace('\'', '"')));
        in.beginArray();
        // Both readers consume the same stream, so each must stop after exactly one object, or
        // ErrorConfig would start mid-object. The nested "X" object carries its own Name "no",
        // which would displace "A" if it were not skipped as a unit.
        EventConfig a = new EventConfig(in);
        ErrorConfig e = new ErrorConfig(in);
        in.endArray();
        // The string "True" reads as boolean true, and "0.25" as the number 0.25.
        assertEquals("A true E 0.25", a.name + " " + a.enabled + " " + e.name + " " + e.logOdds);
    }
}
