/*
 * Drives one whole ad through the SDK the way the Unity side would. The local AdService answers
 * the VAST request and the scene file, and the test registers Unity callbacks. It then buffers and
 * shows an ad, plays its video frame by frame to the end, submits a comfort rating and quits.
 * Every callback prints and records a short word into Flow.calls. At the end the test waits for
 * the analytics posts and prints every request the service received.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.media.MediaPlayer;

import adservice.AdService;
import co.brivalix.Fixture;
import co.brivalix.SceneBytes;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.UnityInterface;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example: plays Unity's part against the stand-in ad service, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void showOneAd() throws Exception {
        AdService service = Flow.service = Fixture.service();
        service.answer("/vast", 200, Flow.vast("ad.mp4", ""));
        service.answer("/scene.isf", 200, SceneBytes.theater(true));
        // Registers media info for the ad URL, so the shadowed MediaPlayer reports a 4000 ms
        // duration with no preparation delay; the frame loop below steps to exactly that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.baseUrl() + "/ad.mp4"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        Fixture.start();
        // A fresh list per run, set before the callbacks are registered, so it holds only this
        // run's calls.
        Flow.calls = new CopyOnWriteArrayList<>();
        UnityInterface.SetUnityCallbacks(new IUnityCallbacks() {
            public void OnAdReady() { say("OnAdReady"); }
            public void OnAdFinished() { say("OnAdFinished"); }
            public void OnAdError(String error) { say("OnAdError " + error); }
        });
        // Gives UnityPlayer a created, started and resumed host activity before any ad is buffered
        // or shown.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Flow.buffer();

        AdActivity activity = Flow.show().get();
        ShadowMediaPlayer player = Flow.player(activity);
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Steps 100 ms per frame from 0 through 4000 inclusive, 41 frames, so the final position
        // is drawn before completion fires.
        for (int position = 0; position <= 4000; position += 100) {
            player.setCurrentPosition(position);
            activity.onDrawFrame(null);
        }
        player.invokeCompletionListener();
        Flow.playOut(activity, AdStatus.AD_FINISHED);

        UnityInterface.SubmitComfortRating(4, "comfortable");
        UnityInterface.OnQuit();
        // The posts arrive asynchronously, so this polls until at least two requests reached
        // /analytics and one body mentions SessionEnd, the report OnQuit sends.
        Fixture.waitFor(() -> service.requests().stream().filter(r -> r.path.equals("/analytics")).count() >= 2
                && service.requests().stream().anyMatch(r -> r.text().contains("SessionEnd")));
        System.out.println("The ad service received:");
        for (AdService.Request request : service.requests())
            System.out.println("  " + request);
        service.stop();
    }

    private static void say(String callback) {
        System.out.println("Unity got " + callback);
        // The two ad callbacks map to the words "ready" and "finished"; an error keeps its full
        // text, for example "OnAdError x".
        Flow.calls.add(callback.equals("OnAdReady") ? "ready" : callback.equals("OnAdFinished") ? "finished" : callback);
    }
}
