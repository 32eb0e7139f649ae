/*
 * Runs one ad showing inside a VR render loop. The constructor requires an ad that the SDK reports
 * as ready, takes its preloaded request, and ends the ad with AD_ERROR when the video stalls.
 * start then builds the scene, adds the video player, picks a controller and begins playback.
 * After that, update and drawEye are driven each frame. To end the ad, endWithStatusMessage stores
 * a result and fades the overlay out with this object as the callback, and onComplete reports that
 * result and closes the activity. release frees the player, end card, mip chain and the shared GL
 * pools.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLES30;

import co.brivalix.ads.controllers.AdController;
import co.brivalix.ads.controllers.Color;
import co.brivalix.ads.controllers.EndCard;
import co.brivalix.ads.controllers.InteractiveController;
import co.brivalix.ads.controllers.StaticController;
import co.brivalix.sdk.Callback;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdk.render.ClearColor;
import co.brivalix.sdk.render.MaterialProperty;
import co.brivalix.sdk.render.MeshRenderer;
import co.brivalix.sdk.render.Overlay;
import co.brivalix.sdk.render.RenderObject;
import co.brivalix.sdk.render.Shader;
import co.brivalix.sdk.render.Texture2D;
import co.brivalix.sdk.render.Theater;
import co.brivalix.sdk.render.TheaterSettings;
import co.brivalix.sdk.uniform.UniformException;
import co.brivalix.sdk.video.MipChainTexture;
import co.brivalix.sdk.video.RaycastNavigator;
import co.brivalix.sdk.video.ScreenShaderRenderer;
import co.brivalix.sdk.graphics.video.VideoResources;
import co.brivalix.util.EventSignal;
import co.brivalix.util.SignalListener;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.elements.BillableEvent;
import co.brivalix.vast.elements.BrivalixEndcard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AdUnit implements Callback {
    public static final boolean ENABLED = true;
    public EventSignal pauseEvent;
    public EventSignal resumeEvent;
    public EventSignal finishEvent;
    public EventSignal disposeEvent;
    private Activity activity;
    private Theater renderer;
    private Overlay overlay;
    private EndCard endCard;
    private MipChainTexture mipChain;
    private BackgroundAdRequest adRequest;
    private List<MaterialProperty> textures;
    private AdController adController;
    private boolean finished = false;
    private boolean paused = false;
    private TheaterSettings settings;
    /**
     * Filled by post from any thread. update drains it under its own lock, in insertion order.
     */
    private Queue<Runnable> pendingActions;
    /**
     * Set by endWithStatusMessage or setResult. onComplete reports it once and clears it, and when
     * it is null onComplete reports nothing.
     */
    private AdViewResult result;
    /**
     * Kept so release can detach exactly the listener that start registered.
     */
    private SignalListener headsetRemovedListener;

    public AdUnit(Activity activity, TheaterSettings settings) throws VASTException {
        if (BrivalixSDK.Ads == null)
            throw new VASTException("Trying to create ad unit when SDK is not ready", null);
        if (!BrivalixSDK.Ads.GetIsAdReady())
            throw new VASTException("Trying to create ad unit when ad is not ready", null);
        BrivalixSDK.Ads.StopAdFromBecomingStale();
        pauseEvent = new EventSignal();
        resumeEvent = new EventSignal();
        finishEvent = new EventSignal();
        disposeEvent = new EventSignal();
        pendingActions = new ArrayDeque<Runnable>();
        this.activity = activity;
        adRequest = BrivalixSDK.Ads.Preload;
        this.settings = settings;
        // isOneShot returns true, so this listener is meant to act on a single stall timeout, even
        // though the player fires the signal on every stalled update past the limit.
        adRequest.videoPlayer.stallTimeout.addListener(new SignalListener() {
            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void onSignal(Object[] args) {
                endWithStatusMessage(AdStatus.AD_ERROR, "Video playback stalled");
            }
        });
    }

    /**
     * Collects every material property named u_tex1 or t_videoTexture across the scene's objects,
     * so one object can contribute two entries. Objects without a mesh renderer or material are
     * skipped, and a scene with neither property yields an empty list.
     */
    private static List<MaterialProperty> buildTextureList(Theater renderer) {
        List<MaterialProperty> textures = new ArrayList<MaterialProperty>();
        for (RenderObject object : renderer.objects) {
            MeshRenderer meshRenderer = object.meshRenderer;
            if (meshRenderer != null && meshRenderer.getMaterial() != null) {
                MaterialProperty property = meshRenderer.getMaterial().getProperty("u_tex1");
                if (property != null)
                    textures.add(property);
                property = meshRenderer.getMaterial().getProperty("t_videoTexture");
                if (property != null)
                    textures.add(property);
            }
        }
        return textures;
    }

    /**
     * Frees the same four shared pools that release frees at its end, without touching any per-ad
     * player, end card or mip chain.
     */
    public static void releaseSharedResources() {
        Texture2D.releaseAll();
        ClearColor.releaseAll();
        VideoResources.releaseAll();
        Shader.releaseAll();
    }

    private void clearScreen() {
        GLES30.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }

    /**
     * True only when the VAST ad has a billable event and it has fired. This becomes the first
     * field of the AdViewResult built in endWithStatusMessage.
     */
    boolean isSkippable() {
        BillableEvent evt = adRequest.vastAd.getBillableEvent();
        return evt != null && evt.isFired();
    }

    boolean isFinished() {
        return finished;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Ends at once without the fade and reports the given result directly. It clears overlay so
     * update stops driving the overlay, controller and mip chain. overridePendingTransition(0, 0)
     * removes the activity exit animation.
     */
    public void endAd(AdViewResult result) {
        finished = true;
        overlay = null;
        BrivalixSDK.Ads.OnAdFinished(result);
        finishEvent.fire();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Deactivates the previous controller before the new one activates, so at most one is active.
     * The argument must be non-null because activate is called on it.
     */
    public void setAdController(AdController controller) {
        if (adController != null)
            adController.deactivate();
        adController = controller;
        adController.activate();
    }

    public void endWithStatus(AdStatus status) {
        endWithStatusMessage(status, null);
    }

    public void endWithStatusMessage(AdStatus status, String message) {
        result = new AdViewResult(isSkippable(), status, message);
        // A skip stops the video so it does not keep playing during the fade. The fade takes 0.75
        // × 2 = 1.5, and the overlay then calls back onComplete on this object, which reports the
        // stored result.
        if (result.status == AdStatus.AD_SKIPPED)
            adRequest.videoPlayer.pausePlayback();
        // Needs start to have run: overlay is null before that and again once the ad has
        // finished.
        overlay.fadeOut(.75f * 2.f, this);
    }

    /**
     * Points every collected video or texture slot at the same texture in one pass. textures is
     * built in start, so this needs start to have completed.
     */
    public void setTextureSampler(Texture2D texture)
    {
        for (MaterialProperty p : textures)
            p.texture = texture;
    }

    /**
     * Safe to call from another thread. The action runs on the next update, and never if the ad
     * has already finished.
     */
    public void post(Runnable runnable) {
        synchronized (pendingActions) {
            pendingActions.add(runnable);
        }
    }

    /**
     * Eye index 0 is the left eye and 1 is the right. GL errors are drained before and after
     * drawing so each frame starts with an empty error queue.
     */
    public void drawEye(float[] view, float[] perspective, boolean leftEye, boolean isMultiviewPass) {
        int error = 0;
        // Drain GL errors left over from earlier calls before drawing.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            BrivalixSDK.Log.debug("Cleared error at startof draw eye:" + leftEye + "::" + error);
        }
        if (!finished) {
            renderer.draw(view, perspective, leftEye ? 0 : 1, isMultiviewPass);
            if (overlay != null)
                overlay.draw();
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                BrivalixSDK.Log.debug("Cleared error at end of draw eye:" + leftEye + "::" + error);
            }
        } else {
            // Once finished, only a black frame is drawn while the activity closes.
            clearScreen();
        }
    }

    public BackgroundAdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * Unlike endWithStatusMessage, this marks the result skippable regardless of the billable
     * event and carries no message.
     */
    public void setResult(AdStatus status) {
        result = new AdViewResult(true, status);
    }

    public Theater getRenderer() {
        return renderer;
    }

    public MipChainTexture getMipChain() {
        return mipChain;
    }

    public List<MaterialProperty> getTextures() {
        return textures;
    }

    /**
     * Switches to the end card when start created one. Otherwise it ends through the fade with
     * AD_FINISHED.
     */
    public void finishOrShowEndCard() {
        if (endCard != null)
            setAdController(endCard);
        else
            endWithStatus(AdStatus.AD_FINISHED);
    }

    public void update() {
        int error = 0;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            BrivalixSDK.Log.debug("Cleared error at start of update" + error);
        }
        if (!finished) {
            // Actions run while the lock is held, so a post from another thread waits until the
            // drain ends. A post from inside an action re-enters the lock and runs in this same
            // loop.
            synchronized (pendingActions) {
                while (!pendingActions.isEmpty()) {
                    pendingActions.poll().run();
                }
            }
            if (renderer != null)
            {
                renderer.update();
            }
            // The overlay, controller and mip chain steps run only while overlay is set. Before
            // start, after endAd and after onComplete it is null, so a failed scene load never
            // reaches the null renderer or mip chain here.
            if (overlay != null) {
                overlay.update(renderer.getDeltaTime());
                if (adController != null) {
                    adController.update(renderer.getDeltaTime());
                }
                mipChain.render();
                while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                    BrivalixSDK.Log.debug("Cleared error at end of update:" + error);
                }
            }
        }
    }

    public void onVisible() {
        if (!finished) {
            if (adController != null)
                adController.onVisible();
        }
    }

    public void onReset() {
    }

    /**
     * Does not set finished. It fires pauseEvent, pauses the audio, records an AdTermination
     * analytics event and notifies the Unity side.
     */
    public void onQuit() {
        if (!finished) {
            pauseEvent.fire();
            pauseAudio();
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("reason", "Application Paused");
            BrivalixSDK.Analytics.track(new AdAnalyticsEvent("AdTermination", extras));
            UnityInterface.OnQuit();
        }
    }

    public void onResume() {
        if (!finished) {
            resumeEvent.fire();
            resumeAudio();
        }
    }

    /**
     * The paused flag makes pause and resume idempotent: a second pauseAudio does nothing until
     * resumeAudio runs.
     */
    public void pauseAudio() {
        if (!paused) {
            paused = true;
            if (adRequest != null)
                adRequest.videoPlayer.getMediaPlayer().pause();
        }
    }

    public void resumeAudio() {
        if (paused) {
            paused = false;
            if (adRequest != null)
                adRequest.videoPlayer.getMediaPlayer().start();
        }
    }

    public void clearResult() {
        result = null;
    }

    /**
     * Called when the overlay fade started by endWithStatusMessage completes. The stored result is
     * reported once, and calling clearResult beforehand suppresses the report.
     */
    @Override
    public void onComplete() {
        finished = true;
        overlay = null;
        if (result != null) {
            BrivalixSDK.Ads.OnAdFinished(result);
            result = null;
        }
        finishEvent.fire();
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Fires disposeEvent before anything is freed, then releases per-ad objects before the shared
     * pools. Finally it binds framebuffer 0, the default one, so later drawing does not target a
     * freed buffer.
     */
    public void release() {
        disposeEvent.fire();
        // Only the ad being shown tracks a headset removal.
        if (headsetRemovedListener != null)
            BrivalixSDK.GetVRPlatform().getHeadsetRemovedSignal().removeListener(headsetRemovedListener);
        if (adRequest != null)
            adRequest.videoPlayer.release();
        if (endCard != null) {
            endCard.release();
            endCard = null;
        }
        if (mipChain != null)
            mipChain.release();
        Texture2D.releaseAll();
        ClearColor.releaseAll();
        VideoResources.releaseAll();
        Shader.releaseAll();
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Needs a current GL context, since it issues GLES calls directly. The overlay starts fully
     * covering the view and fades in over 2 while the scene loads.
     */
    public void start() {
        Shader.init(activity);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        overlay = new Overlay(1.f);
        overlay.fadeIn(2.f, null);
        try {
            renderer = adRequest.sceneLoader.createScene();
        } catch (UniformException e) {
            e.printStackTrace();
            BrivalixSDK.HandleError(e);
            // On a scene load failure the ad ends with AD_ERROR and nothing else is set up, so
            // renderer and mipChain stay null.
            endAd(new AdViewResult(false, AdStatus.AD_ERROR));
            return;
        }
        // The loader is dropped once the scene exists, so it serves a single scene.
        adRequest.sceneLoader = null;
        renderer.settings = settings;
        renderer.clearColor = new Color(0, 0, 0, 1);
        // The video player is added before the platform's own scene objects.
        renderer.add(adRequest.videoPlayer);
        mipChain = new MipChainTexture();
        for (RenderObject obj : BrivalixSDK.GetVRPlatform().getSceneObjects()) {
            renderer.add(obj);
        }
        renderer.start();
        // Built after renderer.start so it sees the materials of every object added above.
        textures = buildTextureList(renderer);
        BrivalixEndcard endcardData = (BrivalixEndcard) adRequest.vastAd.getCreativeByType(BrivalixEndcard.ELEMENT_NAME);
        if (endcardData != null) {
            BrivalixSDK.Log.info("Using endcard");
            endCard = new EndCard(this, endcardData);
        } else {
            BrivalixSDK.Log.info("Endcard not found");
        }
        // A URL tagged 360 gets the interactive controller, and any other video gets the static
        // one.
        AdController controller = adRequest.videoPlayer.is360() ? new InteractiveController(this) : new StaticController(this);
        // A failure while activating the controller is only printed, and start continues.
        try {
            setAdController(controller);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            RaycastNavigator navigator = renderer.getComponent(RaycastNavigator.class);
            ScreenShaderRenderer screenRenderer = (ScreenShaderRenderer) navigator.getRenderer();
            if (screenRenderer != null)
                screenRenderer.setMipChain(mipChain);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        renderer.getComponent(RaycastNavigator.class).mipChain = mipChain;
        // Playback begins only after the scene, controller and mip chain are in place.
        adRequest.videoPlayer.play();
        // The listener is not one-shot, so each headset removal records an event until release
        // detaches it.
        if (BrivalixSDK.GetVRPlatform().supportsHeadsetDetection()) {
            BrivalixSDK.GetVRPlatform().getHeadsetRemovedSignal().addListener(headsetRemovedListener = new SignalListener() {
                @Override
                public boolean isOneShot() {
                    return false;
                }

                @Override
                public void onSignal(Object[] args) {
                    BrivalixSDK.Analytics.track(new AdAnalyticsEvent("HeadsetRemoval"));
                }
            });
        }
    }
}
