/*
 * Bridges a Unity game to the SDK. Static methods forward Unity calls into BrivalixSDK's ad and
 * analytics services, and instance methods relay ad outcomes back to callbacks registered from
 * Unity. The constructor stores itself as the static instance, so one must exist before
 * SetUnityCallbacks, which writes onto that instance and creates the performance reporter. Until
 * then, ad callbacks and performance samples are silently dropped.
 */
package co.brivalix.sdk;

import android.app.Activity;

import co.brivalix.ads.AdViewResult;
import co.brivalix.analytics.ComfortRatingEvent;
import co.brivalix.analytics.Event;
import co.brivalix.analytics.HmdRemovalEvent;
import co.brivalix.analytics.PerformanceReporter;
import co.brivalix.storage.CacheDirectory;

import com.unity3d.player.UnityPlayer;

public class UnityInterface {
    private static UnityInterface instance;
    private static PerformanceReporter performanceReporter;
    private IUnityCallbacks callbacks;

    /**
     * A later construction replaces the registered instance, and callbacks set on the old one are
     * no longer reached.
     */
    public UnityInterface() {
        instance = this;
    }

    /**
     * Initialises the cache directory before reading its path.
     */
    public static String GetBrivalixFolder() {
        CacheDirectory.initFromActivity();
        return CacheDirectory.getCacheDirPath();
    }

    public void OnAdReady() {
        if(callbacks != null) {
            callbacks.OnAdReady();
        }
    }

    public static void ShowAd() {
        Activity context = UnityPlayer.currentActivity;
        BrivalixSDK.Ads.ShowAd(context);
    }

    /**
     * The ad result is not passed on; callbacks only learn that the ad finished.
     */
    public void OnAdFinished(AdViewResult result) {
        if(callbacks != null) {
            callbacks.OnAdFinished();
        }
    }

    public void OnAdError(String error) {
        if(callbacks != null) {
            callbacks.OnAdError(error);
        }
    }


    /**
     * Each call creates a fresh PerformanceReporter, replacing any earlier one.
     */
    public static void SetUnityCallbacks(IUnityCallbacks callbacks) {
        instance.callbacks = callbacks;
        performanceReporter = new PerformanceReporter();
    }

    public static void SubmitComfortRating(int rating, String comment) {
        BrivalixSDK.Analytics.submitEvent(new ComfortRatingEvent(rating, comment));
    }

    public static void OnHMDRemoval(float x, float y, float z) {
        BrivalixSDK.Analytics.submitEvent(new HmdRemovalEvent(x,y,z));
    }

    public static void OnHMDRemoval() {
        BrivalixSDK.Analytics.submitEvent(new HmdRemovalEvent());
    }

    /**
     * The session is marked ended before the SessionEnd event is submitted.
     */
    public static void OnQuit() {
        BrivalixSDK.GetSessionData().markEnd();
        Event event = new Event();
        event.eventName = "SessionEnd";
        BrivalixSDK.Analytics.submitEvent(event);
    }

    /**
     * Samples that arrive before SetUnityCallbacks are discarded.
     */
    public static void SubmitPerformanceData(float[] samples, int dropped) {
        if(performanceReporter != null) {
            performanceReporter.addSamples(samples, dropped);
        }
    }

    public static void SubmitGameState(String name, float value) {
        BrivalixSDK.Analytics.setBlobValue("GameState", name, value);
    }

    /**
     * Stored as float, so the double loses precision.
     */
    public static void SubmitGameState(String name, double value) {
        BrivalixSDK.Analytics.setBlobValue("GameState", name, (float)value);
    }

    public static void SubmitGameState(String name, int value) {
        BrivalixSDK.Analytics.setBlobValue("GameState", name, value);
    }

    public static void SubmitGameState(String name, boolean value) {
        BrivalixSDK.Analytics.setBlobValue("GameState", name, value);
    }

    public static void SubmitGameState(String name, String value) {
        BrivalixSDK.Analytics.setBlobValue("GameState", name, value);
    }
}
