/*
 * Runs one preloaded ad full screen as a side-by-side stereo view. onCreate builds the AdUnit from
 * the display size. The GLSurfaceView then calls start once the surface exists, and update plus
 * two drawEye passes every frame, all on the GL thread. Lifecycle and focus changes are forwarded
 * from the main thread, while taps hand their work to the unit through post. The settings object
 * is shared: onCreate fills it, the unit receives it, and onSurfaceChanged overwrites the size
 * that onDrawFrame reads.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.render.TheaterSettings;
import co.brivalix.vast.VASTException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the preloaded ad: runs its AdUnit, rendering side by side for the left and right eye.
 * Started by AdManager.ShowAd.
 */
public class AdActivity extends Activity implements GLSurfaceView.Renderer {
    /**
     * Half the distance between the eyes, in metres.
     */
    private static final float HALF_EYE_DISTANCE = 0.032f;
    /**
     * Vertical field of view in degrees, as Matrix.perspectiveM takes it, applied to each eye's
     * half of the screen.
     */
    private static final float FIELD_OF_VIEW = 90.f;
    AdUnit unit;
    private GLSurfaceView surfaceView;
    private TheaterSettings settings;
    /**
     * Set by the first tap that acts and never cleared, so a skip is tracked and the ad ended at
     * most once per activity.
     */
    private boolean skipping;
    /**
     * Both matrices are rewritten every frame on the GL thread and reused, so nothing is allocated
     * per frame.
     */
    private final float[] view = new float[16];
    private final float[] perspective = new float[16];

    /**
     * Without a ready ad the AdUnit cannot be made: Unity hears OnAdError and the activity ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Starts as the display size; onSurfaceChanged replaces it with the real surface size
        // before the first frame is drawn.
        settings = new TheaterSettings();
        settings.width = metrics.widthPixels;
        settings.height = metrics.heightPixels;
        try {
            unit = new AdUnit(this, settings);
        } catch (VASTException e) {
            BrivalixSDK.HandleError(e);
            if (BrivalixSDK.Ads != null)
                BrivalixSDK.Ads.unityInterface.OnAdError(e.getMessage());
            finish();
            return;
        }
        surfaceView = new GLSurfaceView(this);
        // An OpenGL ES 2.0 context, matching the GLES20 calls; this must be set before
        // setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        // start runs once: the ad goes on where it was after a pause.
        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setRenderer(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.onPause();
        unit.onQuit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        unit.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after onResume and again whenever it comes back, so onVisible can fire
        // more than once per view.
        if (hasFocus)
            unit.onVisible();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate found no ready ad.
        if (unit == null)
            return;
        // Ended before its end (Back, or the system): Unity hears OnAdFinished as after any ad.
        if (!unit.isFinished())
            unit.endAd(new AdViewResult(unit.isSkippable(), AdStatus.AD_SKIPPED));
        unit.release();
    }

    /**
     * A tap skips the ad once the video's skip offset has passed; the skip is tracked and the ad
     * ended on the GL thread. Once the video has completed, a tap ends the ad as finished.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AdVideoPlayer videoPlayer = unit.getAdRequest().videoPlayer;
        // Only a finger lifting counts, so one tap acts once. Taps before skipping is allowed, and
        // every tap after the first that acted, get the default handling.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || skipping || !videoPlayer.isSkippable())
            return super.onTouchEvent(event);
        skipping = true;
        // A completed video is not a skip, so no skip tracking is sent.
        if (videoPlayer.isCompleted()) {
            unit.post(() -> unit.endWithStatus(AdStatus.AD_FINISHED));
            return true;
        }
        unit.post(() -> {
            // Position and duration are read inside the posted task, so they describe the player
            // at the moment the GL thread runs it.
            MediaPlayer mediaPlayer = videoPlayer.getMediaPlayer();
            AdEvent skip = new AdEvent();
            skip.url = videoPlayer.getVideoUrl();
            skip.position = mediaPlayer.getCurrentPosition();
            skip.duration = mediaPlayer.getDuration();
            unit.getAdRequest().vastAd.trackSkip(skip);
            unit.endWithStatus(AdStatus.AD_SKIPPED);
        });
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        unit.start();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        settings.width = width;
        settings.height = height;
    }

    /**
     * Each eye gets half of the surface. The SDK's scenes and shaders put "ahead" at +Z (Unity's
     * axes), so the view flips Z into GL's view space, where the camera looks down -Z.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        unit.update();
        // Each eye gets half the width. For example, a 1920x1080 surface gives 960-pixel eyes and
        // an aspect of 960/1080, about 0.889; an odd width drops the last column.
        int eyeWidth = settings.width / 2;
        Matrix.perspectiveM(perspective, 0, FIELD_OF_VIEW, (float) eyeWidth / settings.height, 0.1f, 100.f);
        for (int eye = 0; eye < 2; eye++) {
            // Left eye at -0.032 m, right eye at +0.032 m, so the eyes are 0.064 m apart.
            float x = eye == 0 ? -HALF_EYE_DISTANCE : HALF_EYE_DISTANCE;
            // Eye and target share x, so both eyes look straight ahead in parallel with +Y up,
            // never toed in.
            Matrix.setLookAtM(view, 0, x, 0, 0, x, 0, -1, 0, 1, 0);
            Matrix.scaleM(view, 0, 1, 1, -1);
            // The left eye draws to x 0..eyeWidth, the right eye to eyeWidth..2*eyeWidth.
            GLES20.glViewport(eye * eyeWidth, 0, eyeWidth, settings.height);
            unit.drawEye(view, perspective, eye == 0, false);
        }
    }
}
