/*
 * Checks SDK startup. Initialize fetches the publisher's config with GET from the local service
 * and falls back when the publisher is rejected or the server is unreachable. UnityInterface
 * reports ad errors through the registered IUnityCallbacks. errorsOf puts into a one-element
 * holder callbacks that collect OnAdError messages, and returns their list, so a test can build
 * callbacks first and register them when it chooses.
 */
package co.brivalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adservice.AdService;
import co.brivalix.Fixture;
import co.brivalix.storage.CacheDirectory;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrivalixSDKTest {
    private static List<String> errorsOf(IUnityCallbacks[] holder) {
        List<String> errors = new ArrayList<>();
        holder[0] = new IUnityCallbacks() {
            public void OnAdReady() {}
            public void OnAdFinished() {}
            public void OnAdError(String error) { errors.add(error); }
        };
        return errors;
    }

    @Test
    public void startUsesTheServedConfig() throws Exception {
        AdService service = Fixture.service();
        // In a fresh process Unity sets its callbacks right after Initialize; ShowAd answers them
        // before a preload is ready.
        BrivalixSDK.Ads = null;
        // Clearing both static fields makes Initialize and SetUnityCallbacks run as in a fresh
        // process, not on state a previous test left behind.
        ReflectionHelpers.setStaticField(UnityInterface.class, "instance", null);
        IUnityCallbacks[] callbacks = new IUnityCallbacks[1];
        List<String> errors = errorsOf(callbacks);
        BrivalixSDK.Initialize(RuntimeEnvironment.getApplication(), Fixture.PUBLISHER);
        UnityInterface.SetUnityCallbacks(callbacks[0]);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Called before awaitStart, so nothing is preloaded; the assert right after relies on the
        // error arriving during this call.
        UnityInterface.ShowAd();
        assertTrue(errors.contains("No ad is ready to show"));
        Fixture.awaitStart();
        // The analytics URL comes from the served config, so it carries the service's own base
        // URL.
        assertEquals(service.baseUrl() + "/analytics", BrivalixSDK.GetCurrentConfiguration().getAnalyticsUrl());
        assertEquals("GET", Fixture.request(service, "/config/" + Fixture.PUBLISHER).method);
        service.stop();
    }

    @Test
    public void rejectedPublisherGetsTheEmptyConfigAndNoAd() throws Exception {
        AdService service = Fixture.service();
        // A 412 answer makes the SDK log InvalidPublisherIdException under the tag BrivalixSDK and
        // keep an empty ad URL.
        service.answer("/config/" + Fixture.PUBLISHER, 412, "");
        Fixture.start();
        assertEquals("", BrivalixSDK.GetCurrentConfiguration().getAdUrl());
        assertTrue(ShadowLog.getLogsForTag("BrivalixSDK").stream()
                .anyMatch(log -> log.msg.startsWith("InvalidPublisherIdException")));
        IUnityCallbacks[] callbacks = new IUnityCallbacks[1];
        List<String> errors = errorsOf(callbacks);
        UnityInterface.SetUnityCallbacks(callbacks[0]);
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        UnityInterface.ShowAd();
        // One ShowAd call yields exactly one OnAdError.
        assertEquals(1, errors.size());
        service.stop();
    }

    @Test
    public void unreachableServerGivesTheFallbackSample() throws Exception {
        // Creating and then stopping the service leaves the configured address refusing
        // connections, so start receives no config and the SDK uses its built-in analytics URL.
        Fixture.service().stop();
        Fixture.start();
        assertEquals("https://prod.receiver.vrads.example/analytics/signal/vrads",
                BrivalixSDK.GetCurrentConfiguration().getAnalyticsUrl());
    }

    @Test
    public void brivalixFolderIsTheCachePath() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        String folder = UnityInterface.GetBrivalixFolder();
        // The folder is the cache directory's absolute path with a trailing slash, ending in
        // /brivalix/.
        assertEquals(CacheDirectory.getCacheDir().getAbsolutePath() + "/", folder);
        assertTrue(folder.endsWith("/brivalix/"));
    }
}
