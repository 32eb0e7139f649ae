/*
 * Holds the SDK's global state in static fields and drives its start-up. Initialize captures the
 * application context and builds the ad manager synchronously. A background thread then sets up
 * the cache directory and obtains a config, and only after that creates the analytics manager, VR
 * platform and session, so those getters return null until that thread reaches them. HandleError
 * is the common sink for SDKExceptions: it logs each one and, according to its config entry,
 * writes it locally and posts it.
 */
package co.brivalix.sdk;

import android.content.Context;

import co.brivalix.ads.AdManager;
import co.brivalix.analytics.AnalyticsManager;
import co.brivalix.analytics.SessionData;
import co.brivalix.errorhandling.ErrorConfig;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.storage.CacheDirectory;
import co.brivalix.storage.DatabaseHelper;
import co.brivalix.storage.DatabaseSchema;

/**
 * The SDK's shared state. Unity calls Initialize first; Ads is null until then.
 */
public class BrivalixSDK {
    public static Logger Log = new Logger();
    public static AdManager Ads;
    public static AnalyticsManager Analytics;
    private static Context appContext;
    private static SDKConfig config;
    private static VRPlatform vrPlatform;
    private static SessionData sessionData;

    private BrivalixSDK() {}

    /**
     * Returns at once: the config download and the first preload run on a background thread. The
     * AdManager, with the UnityInterface that Unity sets its callbacks on next, is made first.
     */
    public static void Initialize(Context context, String publisherId) {
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held for the SDK's lifetime.
        appContext = context.getApplicationContext();
        Ads = new AdManager(publisherId);
        new Thread(() -> start(publisherId), "BrivalixSDK start").start();
    }

    private static void start(String publisherId) {
        CacheDirectory.initFromContext(appContext);
        boolean preload = true;
        try {
            config = SDKConfig.download(publisherId);
        } catch (SDKConfig.InvalidPublisherIdException e) {
            // An invalid publisher id gets an empty config, set before HandleError so that its
            // entry lookup runs against it, and no ad preload.
            config = SDKConfig.createEmpty();
            HandleError(e);
            preload = false;
        } catch (SDKException e) {
            // Here config is still null, so HandleError only logs; the fallback sample is tried
            // next, and an empty config is used if it fails to parse.
            HandleError(e);
            try {
                config = SDKConfig.loadFallbackSample();
            } catch (SDKConfig.ConfigParseException parseError) {
                HandleError(parseError);
                config = SDKConfig.createEmpty();
            }
        }
        Analytics = new AnalyticsManager();
        vrPlatform = new VRPlatform(appContext);
        sessionData = new SessionData();
        if (preload)
            Ads.StartPreload();
    }

    /**
     * Synchronized, so that errors logged from several threads at once write the local error log
     * one at a time (the first write creates its tables).
     */
    public static synchronized void HandleError(SDKException e) {
        Log.error(e.getClass().getSimpleName() + ": " + e.getMessage());
        // Called during the start too, before the config or the managers may exist.
        if (config == null) {
            return;
        }
        ErrorConfig entry = config.getErrorConfigs().get(e.getClass().getSimpleName());
        if (entry == null) {
            return;
        }
        if (entry.logLocal) {
            DatabaseHelper helper = new DatabaseHelper(GetAppContext());
            DatabaseSchema.ErrorLogTable.handleError(helper.getWritableDatabase(), e);
            helper.close();
        }
        // Analytics is null while start is still running, so errors raised during start-up are
        // never posted.
        if (entry.logRemote && Math.random() < entry.logOdds && Analytics != null) {
            Analytics.reportError(config.getErrorUrl(), e, entry.dataBlobs);
        }
    }

    public static Context GetAppContext() {
        return appContext;
    }

    public static SDKConfig GetCurrentConfiguration() {
        return config;
    }

    public static VRPlatform GetVRPlatform() {
        return vrPlatform;
    }

    public static SessionData GetSessionData() {
        return sessionData;
    }
}
