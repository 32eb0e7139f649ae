/*
 * On activation, makes the mip chain's texture the unit's texture sampler, in addition to the base
 * completion hook.
 */
package co.brivalix.ads.controllers;

import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.render.Texture2D;

/**
 * A flat video on the theater's screen. While it plays, the scene's video textures (the screen's,
 * and the light of screen-lit materials) are the video's mip chain.
 */
public class StaticController extends AdController {
    public StaticController(AdUnit unit) {
        super(unit);
    }

    @Override
    public void activate() {
        // Keeps the base hook that ends the ad or shows the end card when the video completes.
        super.activate();
        // Deleted twice on release (mip chain, then Texture2D.releaseAll); GL ignores the second.
        unit.setTextureSampler(new Texture2D(unit.getMipChain().getTextureId()));
    }
}
