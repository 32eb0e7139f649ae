/*
 * activate builds the WebView on the main thread at a fixed 1280x720 and loads the end card URL;
 * once a page finishes loading, pageScript is injected. Each update on the GL thread adds time,
 * ends the ad once the duration is reached, and asks for a fresh drawing. drawPage on the main
 * thread and upload on the GL thread then take turns, guarded by drawPending. The WebView stays on
 * the main thread, GL calls stay on the GL thread, and the bitmap passes between them.
 */
package co.brivalix.ads.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.brivalix.ads.AdStatus;
import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.render.Texture2D;
import co.brivalix.vast.elements.BrivalixEndcard;

/**
 * Shows the ad's end card page on the scene's video surfaces after the video, for the end card's
 * duration; then the ad ends. The page lives in an off-screen WebView (main thread only) and is
 * drawn over and over into a texture, so that what its scripts do shows.
 */
public class EndCard extends AdController {
    /**
     * The page is laid out and drawn at this size, so the texture is always 1280x720.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private final BrivalixEndcard data;
    private WebView webView;
    private Bitmap page;
    private Texture2D texture;
    /**
     * Set while a drawing of the page is on its way to the texture (GL thread).
     */
    private boolean drawPending;
    /**
     * The sum of every update's deltaTime since activation, compared with data.duration.
     */
    private float elapsed;
    /**
     * Keeps endWithStatus to a single call, since update can keep running after the ad has been
     * ended.
     */
    private boolean ended;

    public EndCard(AdUnit unit, BrivalixEndcard data) {
        super(unit);
        this.data = data;
    }

    @Override
    public void activate() {
        Activity activity = unit.getActivity();
        activity.runOnUiThread(() -> {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load in this WebView, including later navigations, so
                    // each page gets the data and scripts again.
                    view.evaluateJavascript(pageScript(), null);
                }
            });
            // The WebView is never attached to a window, so it must be measured and laid out by
            // hand; without this it has no size to draw.
            webView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            webView.layout(0, 0, WIDTH, HEIGHT);
            webView.loadUrl(data.url);
        });
    }

    /**
     * The end card's data (as window.endcardData), its extra script and the config's gaze script.
     */
    private String pageScript() {
        StringBuilder script = new StringBuilder();
        if (data.jsonData != null)
            script.append("window.endcardData = ").append(data.jsonData).append(";\n");
        // Null scripts are skipped.
        for (String js : new String[]{data.extraJs, BrivalixSDK.GetCurrentConfiguration().getEndcardGazeJs()}) {
            if (js != null)
                script.append(js).append('\n');
        }
        return script.toString();
    }

    @Override
    public void update(float deltaTime) {
        elapsed += deltaTime;
        if (!ended && elapsed >= data.duration) {
            ended = true;
            unit.endWithStatus(AdStatus.AD_FINISHED);
        }
        // At most one drawing is in flight at a time. The main thread therefore never draws into
        // page while the GL thread is uploading it, and the page refreshes at most once per frame.
        if (!drawPending) {
            drawPending = true;
            unit.getActivity().runOnUiThread(this::drawPage);
        }
    }

    private void drawPage() {
        // Null once released.
        if (webView == null)
            return;
        if (page == null)
            page = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(page));
        // The upload must run where the GL context is current, so it goes back to the unit's
        // queue.
        unit.post(this::upload);
    }

    /**
     * The first upload makes the texture and puts it in place of the video's.
     */
    private void upload() {
        if (texture == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = new Texture2D(ids[0]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            // 1280x720 is not a power of two. OpenGL ES 2.0 samples such a texture only with a
            // non-mipmap minification filter and CLAMP_TO_EDGE wrapping, so these four settings
            // are all needed.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // From here on, the scene's video surfaces sample this texture instead of the video's.
            unit.setTextureSampler(texture);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        }
        // Replaces level 0 with the whole bitmap each time; no mipmaps are made, which matches the
        // LINEAR filter.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, page, 0);
        // Cleared only after the upload, which lets the next update ask for another drawing.
        drawPending = false;
    }

    /**
     * Frees the page; the texture goes with the unit's shared textures.
     */
    public void release() {
        // WebView.destroy must run on the main thread, like every other WebView call here.
        unit.getActivity().runOnUiThread(() -> {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        });
    }
}
