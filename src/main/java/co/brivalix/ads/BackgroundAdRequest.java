/*
 * Runs the preload steps in order. It fetches the VAST ad from the config's ad URL and records its
 * id, wraps the ad in a tracker, and loads the video and waits for it. It then downloads and
 * parses the scene: the ad's own, else the config's default. The first SDKException stops the run,
 * so fields after the failing step stay null and ready stays false; the public fields are complete
 * only once isReady is true.
 */
package co.brivalix.ads;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdk.scene.SceneElement;
import co.brivalix.sdk.scene.SceneFile;
import co.brivalix.vast.AdUnit;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTRequest;
import co.brivalix.vast.VastAdTracker;
import co.brivalix.vast.elements.BrivalixScene;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * One preload: the VAST ad, its video (prepared and buffered) and its scene. Blocks on the
 * network and the video, so it runs on a background thread of its own; Unity hears OnAdReady or
 * OnAdError when it ends.
 */
public class BackgroundAdRequest implements Runnable {
    public AdVideoPlayer videoPlayer;
    public VastAdTracker vastAd;
    public SceneElement sceneLoader;
    private final UnityInterface unityInterface;
    private final AdTransactionDetails details;
    /**
     * Written on the preload thread and read by AdManager on other threads, hence volatile.
     */
    private volatile boolean ready;

    BackgroundAdRequest(UnityInterface unityInterface, AdTransactionDetails details) {
        this.unityInterface = unityInterface;
        this.details = details;
    }

    /**
     * True once the video is buffered and the scene is read.
     */
    boolean isReady() {
        return ready;
    }

    @Override
    public void run() {
        try {
            SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
            // The parser gives an in-line ad or throws.
            AdUnit ad = (AdUnit) VASTRequest.fetch(config.getAdUrl());
            // Stored on the shared transaction details so later ad events carry the AdID.
            details.adId = ad.id;
            vastAd = new VastAdTracker(ad, new ArrayList<>());
            videoPlayer = new AdVideoPlayer();
            videoPlayer.load(vastAd, BrivalixSDK.GetAppContext());
            videoPlayer.waitForPlayback();
            // Whatever waitForPlayback did, a video that is not prepared ends the preload as an
            // error.
            if (!videoPlayer.isPrepared())
                throw new VASTException("Could not load the ad's video", null);
            BrivalixScene scene = vastAd.getBrivalixScene();
            // The ad's scene element holds the scene URL; without one the config's default scene
            // is used.
            String sceneUrl = scene != null ? scene.content : config.getSceneUrl();
            // The scene bytes are parsed as little-endian.
            sceneLoader = new SceneFile(ByteBuffer.wrap(download(sceneUrl)).order(ByteOrder.LITTLE_ENDIAN));
        } catch (SDKException e) {
            BrivalixSDK.HandleError(e);
            unityInterface.OnAdError(e.getMessage());
            return;
        }
        // Reached only when no step threw. It is set before OnAdReady so GetIsAdReady is already
        // true when Unity hears it.
        ready = true;
        unityInterface.OnAdReady();
    }

    private static byte[] download(String url) throws SDKException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The stream is closed first, then the connection is disconnected in finally, also
            // when reading fails.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Reads up to 8192 bytes at a time until the end of the stream; for example, 20000
                // bytes arrive as 8192, 8192 and 3616.
                for (int n; (n = in.read(chunk)) != -1; )
                    out.write(chunk, 0, n);
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // getInputStream throws for an HTTP error status, so such responses also end up here,
            // with the URL in the message.
            throw new SDKException("Could not download the scene from " + url, e);
        }
    }
}
