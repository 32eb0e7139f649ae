/*
 * Robolectric tests that drive the whole ad path. Flow.start serves a VAST ad, a scene and the
 * config from an AdService, buffer fakes the preload's buffering, and show launches an AdActivity
 * whose frames the tests draw by hand. Results are read from the Unity callback strings, the
 * tracking hits under /t/, the analytics posts and the logged "Ad finished" status. All of this
 * state lives in Flow's static fields, and each start call replaces it.
 */
package co.brivalix.ads;

import static co.brivalix.ads.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import co.brivalix.Fixture;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    @Test
    public void preloadTellsUnityReadyOrError() throws Exception {
        // The ad video is ad.mp4, with no extension elements.
        start("ad.mp4", "");
        // A VAST document with no Ad gives the preload nothing to show.
        service.answer("/vast", 200, "<VAST version=\"3.0\"/>");
        // Showing before any ad is ready must report an error through the callbacks rather than
        // open the ad view.
        UnityInterface.ShowAd();
        assertTrue(calls.contains("error:No ad is ready to show"));
        // The first preload may have failed before the callbacks were set.
        BrivalixSDK.Ads.StartPreload();
        // The empty document from above surfaces as the "No Ad" error.
        Fixture.waitFor(() -> calls.contains("error:No Ad"));
        // Building the ad view without a ready ad finishes it at once, and the next assertion
        // checks the error it reports.
        assertTrue(Robolectric.buildActivity(AdActivity.class).create().get().isFinishing());
        assertTrue(calls.contains("error:Trying to create ad unit when ad is not ready"));
        // A video that fails to prepare is an error, not a hang.
        service.answer("/vast", 200, vast("bad.mp4", ""));
        // A preparation delay of -1 keeps Robolectric's player in PREPARING, so only the error
        // listener below can end the preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.baseUrl() + "/bad.mp4"), new ShadowMediaPlayer.MediaInfo(4000, -1));
        BrivalixSDK.Ads.StartPreload();
        ShadowMediaPlayer[] bad = new ShadowMediaPlayer[1];
        // The preload's player is created asynchronously, so this polls until it exists and is
        // preparing.
        Fixture.waitFor(() -> {
            AdVideoPlayer p = BrivalixSDK.Ads.Preload.videoPlayer;
            bad[0] = p == null || p.getMediaPlayer() == null ? null : shadowOf(p.getMediaPlayer());
            return bad[0] != null && bad[0].getState() == ShadowMediaPlayer.State.PREPARING;
        });
        // As on a device, a player in its error state does not start.
        bad[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The injected error must turn into the "Could not load" callback rather than a preload
        // that never finishes.
        bad[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Fixture.waitFor(() -> calls.contains("error:Could not load the ad's video"));
        // A good ad served afterwards must still preload, which shows that the failure did not
        // block later preloads.
        service.answer("/vast", 200, vast("ad.mp4", ""));
        BrivalixSDK.Ads.StartPreload();
        buffer();
    }

    @Test
    public void showPlaysTheAdAndItsEndCard() throws Exception {
        start("ad.mp4", "<BrivalixEndcard duration=\"1\"><URL>{base}/card.html</URL></BrivalixEndcard>");
        buffer();
        // The preload's muted priming is not the ad being shown.
        shadowOf(BrivalixSDK.Ads.Preload.videoPlayer.getMediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // This gives any impression ping time to arrive before the test asserts that none was
        // sent.
        Thread.sleep(200);
        assertEquals(0, hits("/t/imp"));
        AdActivity a = show().get();
        // An ordinary mp4 gets no 360Video object; a360VideoGetsTheInteractiveController checks
        // the opposite case.
        assertFalse(a.unit.getRenderer().objects.stream().anyMatch(o -> "360Video".equals(o.name)));
        ShadowMediaPlayer mp = player(a);
        mp.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // 1100 ms is past firstQuartile's point of 0.25 * 4 s = 1.0 s, and firstQuartile is among
        // the hits awaited below.
        mp.setCurrentPosition(1100);
        a.onDrawFrame(null);
        // The time is taken before completion, so the check below covers the 1 s end card plus the
        // 1.5 s fade, 2.5 s in all, with a margin down to 2.4 s.
        long completed = System.nanoTime();
        mp.invokeCompletionListener();
        assertTrue(playOut(a, AdStatus.AD_FINISHED));
        // One second of end card, then the 1.5 s fade-out.
        assertTrue(System.nanoTime() - completed > 2.4e9);
        // Each path is awaited in turn, and the test fails if any of them is not hit within 10 s.
        for (String t : new String[] {"imp", "creativeView", "start", "firstQuartile", "complete"})
            Fixture.request(service, "/t/" + t);
        assertEquals(0, hits("/t/skip"));
        // After the ad ends, a second VAST fetch is expected.
        Fixture.waitFor(() -> hits("/vast") == 2);
    }

    @Test
    public void tapSkipsOnlyPastTheSkipOffset() throws Exception {
        start("ad.mp4", "");
        buffer();
        AdActivity a = show().get();
        ShadowMediaPlayer mp = player(a);
        // The skipoffset from Flow.vast is 2 s. A tap at 1000 ms leaves the video playing, while a
        // tap at 2500 ms skips it.
        for (int position : new int[] {1000, 2500}) {
            mp.setCurrentPosition(position);
            a.onDrawFrame(null);
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            a.onDrawFrame(null);
            // The frame drawn after the tap applies it, so the player is expected to still play
            // only at 1000 ms.
            assertEquals(position < 2000, mp.isReallyPlaying());
        }
        // This waits for the skip ping before checking that it came exactly once.
        Fixture.request(service, "/t/skip");
        assertTrue(playOut(a, AdStatus.AD_SKIPPED));
        assertEquals(1, hits("/t/skip"));
    }

    @Test
    public void aStallEndsTheAdAsError() throws Exception {
        start("ad.mp4", "");
        buffer();
        // The position never moves.
        assertTrue(playOut(show().get(), AdStatus.AD_ERROR));
    }

    @Test
    public void pauseHeadsetRemovalAndBack() throws Exception {
        // The proximity sensor is added before the SDK starts, so it is already present whenever
        // the SDK asks the SensorManager for it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        start("ad.mp4", "");
        buffer();
        ActivityController<AdActivity> c = show();
        // The preload that the ad view took is not ready again.
        assertFalse(BrivalixSDK.Ads.GetIsAdReady());
        // A proximity reading during the ad, followed by a pause, must post each of the three
        // events below exactly once.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        c.pause();
        for (String event : new String[] {"HeadsetRemoval", "AdTermination", "SessionEnd"})
            Fixture.waitFor(() -> posts(event) == 1);
        // Back: the ad view ends before its end, as skipped.
        c.stop().destroy();
        assertTrue(playOut(c.get(), AdStatus.AD_SKIPPED));
        // Once its ad has ended, a removal is no longer tracked as an ad event.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        // Quitting ends the session, which gives the second SessionEnd.
        UnityInterface.OnQuit();
        Fixture.waitFor(() -> posts("SessionEnd") == 2);
        // The count is still one, so the second reading, made after the ad ended, was not posted
        // as a HeadsetRemoval.
        assertEquals(1, posts("HeadsetRemoval"));
    }

    private static long posts(String event) {
        // This is a substring match on the body, and a post naming several events counts once for
        // each of them.
        return service.requests().stream().filter(r -> r.path.startsWith("/analytics") && r.text().contains(event)).count();
    }

    @Test
    public void aTapOnTheEndCardFinishesTheAd() throws Exception {
        // The end card lasts 10 s, and with the 1.5 s fade that is 11.5 s, beyond waitFor's 10 s
        // limit. So playOut can only succeed if the tap ends the ad.
        start("ad.mp4", "<BrivalixEndcard duration=\"10\"><URL>{base}/card.html</URL></BrivalixEndcard>");
        buffer();
        AdActivity a = show().get();
        // The position is set to the full 4000 ms duration before completion is reported.
        player(a).setCurrentPosition(4000);
        a.onDrawFrame(null);
        player(a).invokeCompletionListener();
        // A frame is drawn after completion so that the tap comes after playback has ended.
        a.onDrawFrame(null);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(playOut(a, AdStatus.AD_FINISHED));
        // A tap on the end card finishes the ad without counting as a skip.
        assertEquals(0, hits("/t/skip"));
    }

    @Test
    public void a360VideoGetsTheInteractiveController() throws Exception {
        // Only the media name differs from the other tests; ".360." is what this case varies.
        start("ad.360.mp4", "");
        buffer();
        AdActivity a = show().get();
        a.onDrawFrame(null);
        assertTrue(a.unit.getRenderer().objects.stream().anyMatch(o -> "360Video".equals(o.name)));
    }

    @Test
    public void aReadyPreloadGoesStaleUnlessShown() throws Exception {
        start("ad.mp4", "");
        // The test changes the config's own Date in place, so the SDK sees the new expiry without
        // a new config.
        Date expiry = BrivalixSDK.GetCurrentConfiguration().expiresAt;
        // The ready preload expires 1 s after it is buffered, so a second VAST fetch is expected.
        expiry.setTime(System.currentTimeMillis() + 1000);
        buffer();
        Fixture.waitFor(() -> hits("/vast") == 2);
        // The new preload gets a fresh 1 s expiry and is shown before that expiry passes.
        expiry.setTime(System.currentTimeMillis() + 1000);
        buffer();
        show();
        // Waiting 1.5 s runs past the expiry. The fetch count stays at 2, so a preload that has
        // been shown is not refetched.
        Thread.sleep(1500);
        assertEquals(2, hits("/vast"));
    }
}
