/*
 * Lets the SDK tell Unity when an ad is ready, has finished or has failed.
 */
package co.brivalix.sdk;

/**
 * Implemented on the Unity side and handed in through UnityInterface.SetUnityCallbacks.
 */
public interface IUnityCallbacks {
    void OnAdReady();

    void OnAdFinished();

    void OnAdError(String error);
}
