/*
 * Drives the preload cycle. StartPreload opens a new transaction and loads a BackgroundAdRequest
 * on its own thread; a preload that ends ready gets an expiry task on the shared timer. ShowAd
 * opens AdActivity only while GetIsAdReady holds, StopAdFromBecomingStale pins the shown preload,
 * and OnAdFinished reports to Unity and starts the next preload. Preload and keepPreload change
 * under this object's lock, which the timer task also takes; transactionDetails and trackingInfo
 * are volatile so other threads read them without it. Nothing is ready until StartPreload has been
 * called once.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.content.Intent;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdk.UnityInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one preloaded ad ready to show (BrivalixSDK.Ads). Each preload is a new transaction; the
 * next one starts when an ad view ends.
 */
public class AdManager {
    public BackgroundAdRequest Preload;
    /**
     * The instance that the ad callbacks go to.
     */
    final UnityInterface unityInterface;
    private final String publisherId;
    /**
     * One daemon thread runs every expiry task, so the timer never keeps the process alive.
     */
    private final Timer expiryTimer = new Timer("Ad expiry", true);
    private volatile AdTransactionDetails transactionDetails;
    /**
     * Reset by each StartPreload, so pinning lasts only for the preload it was set on.
     */
    private boolean keepPreload;
    private volatile AdvertisingIdClient.AdInfo trackingInfo;

    public AdManager(String publisherId) {
        this.publisherId = publisherId;
        unityInterface = new UnityInterface();
        // The look-up blocks until the service answers, so it has a thread of its own.
        new Thread(() -> trackingInfo = AdvertisingIdClient.getAdvertisingIdInfo(BrivalixSDK.GetAppContext()),
                "Advertising id").start();
    }

    /**
     * Replaces the current preload with a new one, loaded on a background thread.
     */
    public synchronized void StartPreload() {
        transactionDetails = new AdTransactionDetails(publisherId);
        keepPreload = false;
        // Kept in a local so the loading thread and its expiry task keep working on this request
        // even after Preload is replaced.
        BackgroundAdRequest request = new BackgroundAdRequest(unityInterface, transactionDetails);
        Preload = request;
        new Thread(() -> {
            request.run();
            // A failed preload schedules nothing; it stays in Preload, not ready, until
            // StartPreload runs again.
            if (request.isReady())
                scheduleExpiry(request);
        }, "Ad preload").start();
    }

    /**
     * A preload that became ready while the config was still valid goes stale when the config's
     * ValidFor runs out; one that became ready after that does not, so it is replaced only once.
     */
    private void scheduleExpiry(BackgroundAdRequest request) {
        SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
        // Without "ValidFor" the config never expires (and isExpired must not be asked).
        if (config.expiresAt == null || config.isExpired())
            return;
        expiryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AdManager.this) {
                    // Does nothing if a newer preload has replaced this one or the ad is being
                    // shown. Holding the lock keeps StartPreload and GetIsAdReady from
                    // interleaving with the swap.
                    if (Preload != request || keepPreload)
                        return;
                    BrivalixSDK.Log.info("Preloaded ad went stale, replacing it");
                    // The stale preload's player is released before its replacement starts
                    // loading.
                    request.videoPlayer.release();
                    StartPreload();
                }
            }
        }, config.expiresAt);
    }

    /**
     * A preload that an AdUnit has taken (kept from going stale) is never ready again.
     */
    public synchronized boolean GetIsAdReady() {
        BackgroundAdRequest request = Preload;
        return request != null && request.isReady() && !keepPreload;
    }

    /**
     * Keeps the current preload, the ad being shown, from being replaced when it goes stale.
     */
    public synchronized void StopAdFromBecomingStale() {
        keepPreload = true;
    }

    /**
     * Tells Unity, then drops the used preload for the next one.
     */
    public void OnAdFinished(AdViewResult result) {
        BrivalixSDK.Log.info("Ad finished: " + result.status);
        unityInterface.OnAdFinished(result);
        // The new preload brings a new transaction id, so later ad events no longer carry the
        // finished view's ids.
        StartPreload();
    }

    public AdTransactionDetails GetCurrentTransactionDetails() {
        return transactionDetails;
    }

    /**
     * Null until the advertising id has been read, and when the device has none.
     */
    public AdvertisingIdClient.AdInfo GetTrackingInfo() {
        return trackingInfo;
    }

    public void ShowAd(Activity activity) {
        // "Not ready" covers four cases: no preload yet, one still loading, one that failed, and
        // one already taken.
        if (GetIsAdReady())
            activity.startActivity(new Intent(activity, AdActivity.class));
        else
            unityInterface.OnAdError("No ad is ready to show");
    }
}
