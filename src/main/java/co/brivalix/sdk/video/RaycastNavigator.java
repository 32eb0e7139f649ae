/*
 * Adds only a public MipChainTexture reference to RenderObject; drawing is inherited unchanged.
 */
package co.brivalix.sdk.video;

import co.brivalix.sdk.render.RenderObject;

/**
 * The scene's video screen (its "ScreenShader" object), with the mip chain the video is drawn
 * into.
 */
public class RaycastNavigator extends RenderObject {
    public MipChainTexture mipChain;
}
