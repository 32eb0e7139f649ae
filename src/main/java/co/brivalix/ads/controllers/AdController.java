/*
 * Base class for one phase of an ad view. Its hooks do nothing by default except activate, which
 * sends video completion to the unit's queue via post. A subclass keeps that behaviour only by
 * calling super.activate(), as the two video controllers do and EndCard does not.
 */
package co.brivalix.ads.controllers;

import co.brivalix.ads.AdUnit;

/**
 * Drives one phase of an ad view; the unit runs one controller at a time, on the GL thread.
 */
public abstract class AdController {
    protected final AdUnit unit;

    public AdController(AdUnit unit) {
        this.unit = unit;
    }

    /**
     * When the video completes, the ad ends or shows its end card.
     */
    public void activate() {
        unit.getAdRequest().videoPlayer.setCompletionListener(mp -> unit.post(unit::finishOrShowEndCard));
    }

    public void deactivate() {
    }

    public void update(float deltaTime) {
    }

    public void onVisible() {
    }
}
