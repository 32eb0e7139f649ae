/*
 * Holds an ad's impression URLs and fires them at most once per instance. The pings go out on
 * UrlPinger's background threads, followed by one analytics event built from this object.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdAnalyticsEvent;
import co.brivalix.ads.AdEvent;
import co.brivalix.sdk.BrivalixSDK;

import java.util.List;

/**
 * The impression URLs of an ad.
 */
public class ImpressionSource {
    private final List<String> urls;
    private boolean tracked = false;

    public ImpressionSource(List<String> urls) {
        this.urls = urls;
    }

    /**
     * Pings every URL and reports the impression, once: later calls do nothing.
     */
    public void track(AdEvent event) {
        if (tracked)
            return;
        // The flag is set before any ping is sent, so a repeated call returns at once.
        tracked = true;
        for (String url : urls) {
            UrlPinger.ping(url);
        }
        BrivalixSDK.Analytics.track(new AdAnalyticsEvent(this));
    }
}
