// Stand-in for the Unity Ads SDK: UnityAds, as the app calls it. Placements load no content; a
// loaded placement shows once, as an empty full-screen window that plays to its end at once. Loading needs the SDK to
// be initialised with a game id first.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import stub.sdk.EmptyFullScreenAd;

public final class UnityAds {

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED,
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private static final Set<String> LOADED_PLACEMENTS = new HashSet<>();
    private static boolean initialized;

    private UnityAds() {
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        // testMode is ignored here, while in the Unity Ads SDK it selects test ads.
        postToMain(() -> {
            if (context == null || TextUtils.isEmpty(gameId)) {
                if (listener != null) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "A context and a game id are needed");
                }
                return;
            }
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, UnityAdsLoadOptions loadOptions, IUnityAdsLoadListener listener) {
        postToMain(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "A placement id is needed");
                return;
            }
            // Every load of a non-empty id succeeds here, while the Unity Ads SDK loads over the
            // network and can fail.
            LOADED_PLACEMENTS.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions, IUnityAdsShowListener listener) {
        postToMain(() -> {
            if (!initialized) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
                return;
            }
            if (activity == null || !LOADED_PLACEMENTS.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "The placement is not loaded");
                return;
            }
            // The state is always COMPLETED and no click is reported, while the Unity Ads SDK also
            // reports SKIPPED when an ad is skipped.
            EmptyFullScreenAd.show(activity,
                    () -> listener.onUnityAdsShowStart(placementId),
                    () -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
        });
    }
}
