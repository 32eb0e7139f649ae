package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class, which the game hosting the SDK provides at run time. Only
 * the member the SDK reads is here; it is compiled against but never packed into the SDK's jar.
 */
public class UnityPlayer {
    /**
     * Stays null here unless assigned; Unity sets it to the running activity.
     */
    public static Activity currentActivity;
}
