/*
 * Checks how BrivalixSDK.HandleError acts on the config's error entries: it writes a row to the
 * local ErrorLog table and posts to /error, and each entry's flags can suppress either. rows
 * counts matching table rows through a new DatabaseHelper on the app context. The statically
 * imported AnalyticsTest helpers start the SDK and read the posts.
 */
package co.brivalix.errorhandling;

import static co.brivalix.analytics.AnalyticsTest.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import adservice.AdService;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.storage.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleErrorTest {
    static int rows(String type, String message) {
        // Matching both type and message keeps the two errors raised in one test apart.
        try (Cursor c = new DatabaseHelper(BrivalixSDK.GetAppContext()).getReadableDatabase().rawQuery(
                "SELECT * FROM ErrorLog WHERE errorType = ? AND eventData = ?", new String[] {type, message})) {
            return c.getCount();
        }
    }

    @Test
    public void errorWithEntryIsLoggedLocallyAndRemotely() throws Exception {
        AdService s = started();
        BrivalixSDK.HandleError(new SDKConfig.ConfigParseException("skip"));
        BrivalixSDK.HandleError(new SDKException("boom"));
        JSONObject r = reports(s, "/error", "SDKException", 1).get(0);
        assertEquals("boom", r.getString("Message"));
        assertTrue(r.has("GameState"));
        assertEquals(1, rows("SDKException", "boom"));
        // Taken after the SDKException report arrived, so any post of the earlier
        // ConfigParseException would already be recorded.
        assertEquals(0, rows("ConfigParseException", "skip") + reports(s, "/error", "ConfigParseException", 0).size());
    }

    /** Log Local "False" writes no row; Log Odds "0" never posts. */
    @Test
    public void entryFlagsAndOddsHold() throws Exception {
        // Both replacements must match the served config text, or started fails the test.
        AdService s = started("\"Log Odds\": \"1\"", "\"Log Odds\": \"0\"", "\"Log Local\": \"True\"", "\"Log Local\": \"False\"");
        BrivalixSDK.HandleError(new SDKException("quiet"));
        submit("Unlisted");
        // Waits for a later post, so any /error post of "quiet" would already be recorded when the
        // zero count below is taken.
        reports(s, "/analytics", "Unlisted", 1);
        assertEquals(0, rows("SDKException", "quiet") + reports(s, "/error", "SDKException", 0).size());
    }
}
