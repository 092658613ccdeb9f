/*
 * Shows interstitial ads through the Unity Ads SDK, keeping all state in static fields.
 * initializeAds must run first: its listener loads the interstitial placement once initialization
 * completes. showAd then displays it using MainActivity's shared context, and after each completed
 * show the show listener loads the next one. A new ad is therefore requested only after
 * initialization or a completed show. Failures to initialize, load or show are only logged and
 * never retried.
 */
package com.talnezo;

import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import static com.talnezo.MainActivity.context;

public class UnityAdsManager {

    private static final String gameID = "YOUR_UNITY_GAME_ID";
    /**
     * Passed to UnityAds.initialize as the test-mode flag; false asks the SDK for live ads.
     */
    private static final boolean isTesting = false;

    private static final String interstitialID = "Interstitial_Android";

    private static IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            Log.d("xx", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            Log.d("xx", "onUnityAdsShowStart: " + placementId);
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            Log.v("xx", "onUnityAdsShowClick: " + placementId);
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            Log.v("xx", "onUnityAdsShowComplete: " + placementId);
            // a shown interstitial is used up: load the next one
            UnityAds.load(interstitialID, loadListener);
        }
    };

    private static IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete() {
            Log.v("xx", "onInitializationComplete");
            UnityAds.load(interstitialID, loadListener);
        }

        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
            Log.v("xx", "onInitializationFailed");
        }
    };

    /**
     * Both listeners above use this one, but only inside SDK callbacks that run after class
     * initialization, so it is already set even though it is declared after them.
     */
    private static IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            Log.d("xx", "Unity Ads loaded");
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Log.d("xx", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        }
    };

    public static void showAd() {
        Log.d("xx", "showAd");
        // Shows with default options; any failure to show arrives at the show listener's failure
        // callback, which only logs it.
        UnityAds.show(context, interstitialID, new UnityAdsShowOptions(), showListener);
    }

    public static void initializeAds() {
        UnityAds.initialize( context, gameID, isTesting, initListener );
    }
}
