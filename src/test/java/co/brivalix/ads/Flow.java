/*
 * Shared steps for AdFlowTest, kept in static fields that each start call replaces. start builds
 * the AdService with the VAST, scene and media answers, starts the SDK, and records Unity
 * callbacks as strings in calls. buffer, show, player, playOut and hits then act on that state,
 * normally in the order start, buffer, show, then frames and playOut.
 */
package co.brivalix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import adservice.AdService;
import co.brivalix.Fixture;
import co.brivalix.SceneBytes;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.UnityInterface;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The game's side of an ad: the stand-in's ad, Unity's callbacks, the GL thread's calls. */
final class Flow {
    static AdService service;
    /**
     * The entries are "ready", "finished" or "error:" plus the message. A CopyOnWriteArrayList
     * lets callbacks add entries while a test streams over the list.
     */
    static List<String> calls;

    /** A 4 s video (skippable at 2 s) named media, with extension elements ext. */
    static String vast(String media, String ext) {
        StringBuilder t = new StringBuilder();
        // Each of the five events pings {base}/t/ plus its name, which hits and Fixture.request
        // match by prefix.
        for (String e : new String[] {"creativeView", "start", "firstQuartile", "complete", "skip"})
            t.append("<Tracking event='" + e + "'>{base}/t/" + e + "</Tracking>");
        // This is one InLine ad with a 4 s Linear creative, skippable at 2 s, and one MediaFile.
        // The single quotes become double quotes at the end, so media and ext must not contain
        // single quotes.
        return ("<VAST version='3.0'><Ad id='a1'><InLine><Impression>{base}/t/imp</Impression><Creatives><Creative>"
                + "<Linear skipoffset='00:00:02'><Duration>00:00:04</Duration><TrackingEvents>" + t
                + "</TrackingEvents><MediaFiles><MediaFile type='video/mp4'>{base}/" + media + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives><Extensions><Extension>" + ext
                + "</Extension></Extensions></InLine></Ad></VAST>").replace('\'', '"');
    }

    static void start(String media, String ext) throws Exception {
        service = Fixture.service();
        service.answer("/vast", 200, vast(media, ext));
        // The theater scene is served uncompressed.
        service.answer("/scene.isf", 200, SceneBytes.theater(false));
        // The player's 4000 ms duration matches the VAST Duration. A delay of 0 lets preparation
        // complete normally.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.baseUrl() + "/" + media),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The SDK starts before the callbacks are set, so an early preload result can arrive
        // before anyone is listening.
        Fixture.start();
        // The anonymous class captures the local list, so callbacks keep adding to this start's
        // list.
        List<String> log = calls = new CopyOnWriteArrayList<>();
        UnityInterface.SetUnityCallbacks(new IUnityCallbacks() {
            public void OnAdReady() { log.add("ready"); }
            public void OnAdFinished() { log.add("finished"); }
            public void OnAdError(String error) { log.add("error:" + error); }
        });
        // A plain, fully set-up activity stands in as the game's current activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The preload's media player reports its buffer filled; waits for OnAdReady. */
    static void buffer() {
        // The earlier "ready" count is taken first, so the wait below needs a new one.
        long ready = calls.stream().filter("ready"::equals).count();
        MediaPlayer[] mp = new MediaPlayer[1];
        // The wait also covers the listener being attached, so the report below is not sent before
        // the SDK listens for it.
        Fixture.waitFor(() -> {
            AdVideoPlayer p = BrivalixSDK.Ads.Preload.videoPlayer;
            mp[0] = p == null ? null : p.getMediaPlayer();
            return mp[0] != null && listener(mp[0]) != null;
        });
        // Buffering at 50% is above the config's AdPreloadThreshold of 25.
        listener(mp[0]).onBufferingUpdate(mp[0], 50);
        Fixture.waitFor(() -> calls.stream().filter("ready"::equals).count() > ready);
    }

    private static MediaPlayer.OnBufferingUpdateListener listener(MediaPlayer mp) {
        // MediaPlayer exposes no getter for its buffering listener, so reflection reads the field
        // directly.
        return ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
    }

    /** Unity's ShowAd, then the started AdActivity with its GL surface made. */
    static ActivityController<AdActivity> show() {
        // Robolectric records the activity start instead of launching it, and its intent then
        // builds the AdActivity.
        UnityInterface.ShowAd();
        ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Robolectric gives no real GL surface, so the test calls the surface callback by hand.
        c.get().onSurfaceCreated(null, null);
        return c;
    }

    static ShadowMediaPlayer player(AdActivity a) {
        // This is the player of the ad actually shown, taken from the unit's request rather than
        // from the current preload.
        return shadowOf(a.unit.getAdRequest().videoPlayer.getMediaPlayer());
    }

    /** Draws frames until Unity hears OnAdFinished; true when the ad ended with that status. */
    static boolean playOut(AdActivity a, AdStatus status) {
        Fixture.waitFor(() -> {
            // A frame is drawn on every poll, because the ad advances only when frames are drawn.
            a.onDrawFrame(null);
            return calls.contains("finished");
        });
        // The status is read from Robolectric's captured log for the BrivalixSDK tag.
        return ShadowLog.getLogsForTag("BrivalixSDK").stream().anyMatch(l -> l.msg.equals("Ad finished: " + status));
    }

    static long hits(String path) {
        // This counts recorded requests by path prefix, so "/vast" also counts query-string
        // variants.
        return service.requests().stream().filter(r -> r.path.startsWith(path)).count();
    }
}
