package co.brivalix.ads.controllers;

import co.brivalix.ads.AdUnit;

/**
 * A flat video on the theater's screen, which the scene draws by itself.
 */
public class StaticController extends AdController {
    public StaticController(AdUnit unit) {
        super(unit);
    }
}
