/*
 * Wraps android.util.Log with a single tag and a minimum level that is checked before each write.
 */
package co.brivalix.sdk;

import android.util.Log;

/**
 * Logs under one tag. Messages below the level (android.util.Log priorities) are dropped.
 */
public class Logger {
    private static final String TAG = "BrivalixSDK";
    private int logLevel = Log.DEBUG;

    /**
     * For example, Log.INFO drops debug messages and keeps info and error, while Log.ASSERT drops
     * all three.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void debug(String message) {
        if (logLevel <= Log.DEBUG)
            Log.d(TAG, message);
    }

    public void info(String message) {
        if (logLevel <= Log.INFO)
            Log.i(TAG, message);
    }

    public void error(String message) {
        if (logLevel <= Log.ERROR)
            Log.e(TAG, message);
    }
}
