/*
 * Runs one full-screen ad as the price of unlocking content and reports at most one outcome to the
 * caller: reward earned or unavailable. isRewardUnlockAvailable checks the application's unlock
 * flag and the ad IDs held in Constant. showRewardUnlockAd repeats that check, then switches on
 * the trimmed Constant.adNetworkType to a single SDK branch. That branch loads an ad, shows it as
 * soon as it loads, and maps the SDK's events to the two outcomes. Every branch goes through one
 * CallbackOnce, so SDK events that arrive after the first outcome are dropped.
 */
package com.app.util;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.app.truefutv.MyApplication;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class RewardUnlockAds {

    /**
     * Each showRewardUnlockAd call invokes at most one of these, once. onUnavailable covers a
     * disabled or unconfigured feature, load and show failures, and, for the StartApp and Unity
     * branches, videos that were not watched to the end.
     */
    public interface Callback {
        void onRewardEarned();

        void onUnavailable();
    }

    private RewardUnlockAds() {
    }

    /**
     * Returns true only when the app enables reward unlocks and Constant holds every ID the
     * selected branch needs. Example: type " 2 " with an empty interstitialId passes, because it
     * trims to "2" and that branch needs no placement ID. Type "6" with an app ID but an empty
     * interstitialId fails on the last line. A null application returns false before Constant is
     * read.
     */
    public static boolean isRewardUnlockAvailable(MyApplication myApplication) {
        if (myApplication == null || !myApplication.isRewardUnlockEnabled()) {
            return false;
        }

        // Null and whitespace-only types both become empty here and fail the next check.
        String networkType = Constant.adNetworkType == null ? "" : Constant.adNetworkType.trim();
        if (TextUtils.isEmpty(networkType)) {
            return false;
        }

        // The Unity branch also needs the app ID to initialize its SDK, on top of the placement ID
        // checked below.
        if ("6".equals(networkType) && TextUtils.isEmpty(Constant.appIdOrPublisherId)) {
            return false;
        }

        return !requiresInterstitialPlacementId(networkType) || !TextUtils.isEmpty(Constant.interstitialId);
    }

    /**
     * callback must be non-null, because it is called directly on the unavailable path and wrapped
     * otherwise. On the ad paths the outcome arrives later from SDK listeners, so this method
     * returns before either callback method runs. The gate failing and the default branch are the
     * exceptions: there onUnavailable runs before this method returns.
     */
    public static void showRewardUnlockAd(Activity activity, Callback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        if (!isRewardUnlockAvailable(myApplication)) {
            callback.onUnavailable();
            return;
        }

        // All listeners in the chosen branch share this wrapper, so whichever terminal event comes
        // first decides the outcome.
        final CallbackOnce callbackOnce = new CallbackOnce(callback);

        // Any trimmed value that does not exactly match "1" to "6" reaches the default branch and
        // reports unavailable.
        switch (Constant.adNetworkType.trim()) {
            // Google Mobile Ads interstitial. The ad is shown from the load callback, and
            // dismissing it counts as the reward; there is no check of how long it was watched.
            case "1": {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(activity, Constant.interstitialId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                callbackOnce.rewarded();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                callbackOnce.unavailable();
                            }
                        });
                        interstitialAd.show(activity);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        callbackOnce.unavailable();
                    }
                });
                break;
            }
            case "2": {
                StartAppAd startAppAd = new StartAppAd(activity);
                // The one-element array gives the lambda and the display listener a shared mutable
                // flag. The video listener sets it when the rewarded video finishes, so hiding the
                // ad before then reports unavailable.
                final boolean[] hasSeenVideoCompletion = new boolean[]{false};
                startAppAd.setVideoListener(() -> hasSeenVideoCompletion[0] = true);
                startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        boolean showSucceeded = startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(Ad ad) {
                                if (hasSeenVideoCompletion[0]) {
                                    callbackOnce.rewarded();
                                } else {
                                    callbackOnce.unavailable();
                                }
                            }

                            @Override
                            public void adDisplayed(Ad ad) {
                            }

                            @Override
                            public void adClicked(Ad ad) {
                            }

                            @Override
                            public void adNotDisplayed(Ad ad) {
                                callbackOnce.unavailable();
                            }
                        });
                        // A false return means nothing was displayed. If adNotDisplayed already
                        // reported unavailable, CallbackOnce drops this second call.
                        if (!showSucceeded) {
                            callbackOnce.unavailable();
                        }
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                        callbackOnce.unavailable();
                    }
                });
                break;
            }
            case "3": {
                // Audience Network interstitial. The listener is attached through the load config,
                // the ad is shown on load, and dismissal counts as the reward.
                com.facebook.ads.InterstitialAd fbInterstitialAd = new com.facebook.ads.InterstitialAd(activity, Constant.interstitialId);
                InterstitialAdListener fbInterstitialAdListener = new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                        callbackOnce.rewarded();
                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                        callbackOnce.unavailable();
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        fbInterstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    }
                };
                com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitialAd.buildLoadAdConfig()
                        .withAdListener(fbInterstitialAdListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build();
                fbInterstitialAd.loadAd(loadAdConfig);
                break;
            }
            case "4": {
                // AppLovin MAX. The listener is set before loadAd so that onAdLoaded can call
                // showAd; hiding the ad counts as the reward.
                MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(Constant.interstitialId, activity);
                maxInterstitialAd.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        maxInterstitialAd.showAd();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        callbackOnce.rewarded();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        callbackOnce.unavailable();
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        callbackOnce.unavailable();
                    }
                });
                maxInterstitialAd.loadAd();
                break;
            }
            case "5": {
                // Wortise. After load the ad is shown only if isAvailable confirms it is ready; an
                // ad that is not ready reports unavailable rather than waiting.
                com.wortise.ads.interstitial.InterstitialAd wortiseInterstitialAd = new com.wortise.ads.interstitial.InterstitialAd(activity, Constant.interstitialId);
                wortiseInterstitialAd.setListener(new com.wortise.ads.interstitial.InterstitialAd.Listener() {
                    @Override
                    public void onInterstitialLoaded(@NonNull com.wortise.ads.interstitial.InterstitialAd wortiseAdObj) {
                        if (wortiseInterstitialAd.isAvailable()) {
                            wortiseInterstitialAd.showAd();
                        } else {
                            callbackOnce.unavailable();
                        }
                    }

                    @Override
                    public void onInterstitialFailed(@NonNull com.wortise.ads.interstitial.InterstitialAd wortiseAdObj, @NonNull com.wortise.ads.AdError error) {
                        callbackOnce.unavailable();
                    }

                    @Override
                    public void onInterstitialShown(@NonNull com.wortise.ads.interstitial.InterstitialAd wortiseAdObj) {
                    }

                    @Override
                    public void onInterstitialClicked(@NonNull com.wortise.ads.interstitial.InterstitialAd wortiseAdObj) {
                    }

                    @Override
                    public void onInterstitialDismissed(@NonNull com.wortise.ads.interstitial.InterstitialAd wortiseAdObj) {
                        callbackOnce.rewarded();
                    }
                });
                wortiseInterstitialAd.loadAd();
                break;
            }
            case "6":
                showUnityRewardAd(activity, callbackOnce);
                break;
            default:
                callbackOnce.unavailable();
                break;
        }
    }

    /**
     * Loads and shows the Unity placement named by interstitialId, initializing the SDK first when
     * needed. Only a COMPLETED show state earns the reward. Failures at initialize, load or show
     * report unavailable.
     */
    private static void showUnityRewardAd(Activity activity, CallbackOnce callbackOnce) {
        // Both IDs are needed: the app ID for initialize, and interstitialId as the placement to
        // load.
        if (TextUtils.isEmpty(Constant.appIdOrPublisherId) || TextUtils.isEmpty(Constant.interstitialId)) {
            callbackOnce.unavailable();
            return;
        }

        // Built once so that the already-initialized path and the initialization callback run the
        // same load-then-show sequence.
        Runnable loadAndShow = () -> UnityAds.load(Constant.interstitialId, new UnityAdsLoadOptions(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                        callbackOnce.unavailable();
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                        // Example: a skipped video arrives with a state other than COMPLETED and
                        // reports unavailable.
                        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                            callbackOnce.rewarded();
                        } else {
                            callbackOnce.unavailable();
                        }
                    }
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                callbackOnce.unavailable();
            }
        });

        // When an earlier call has already set up the SDK, this skips a second initialize.
        if (UnityAds.isInitialized()) {
            loadAndShow.run();
            return;
        }

        // The third argument is the test-mode flag, so false requests live ads.
        UnityAds.initialize(activity.getApplicationContext(), Constant.appIdOrPublisherId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                loadAndShow.run();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                callbackOnce.unavailable();
            }
        });
    }

    /**
     * Only type "2" (the StartApp branch) runs without a placement ID; every other value,
     * including unknown ones, needs interstitialId. Example: "4" returns true, so an empty
     * interstitialId makes the feature unavailable.
     */
    private static boolean requiresInterstitialPlacementId(String networkType) {
        return !"2".equals(networkType);
    }

    /**
     * Forwards only the first outcome to the wrapped callback. consumed is set before forwarding,
     * so a callback that triggers another SDK event cannot deliver a second outcome.
     */
    private static final class CallbackOnce {
        private final Callback callback;
        private boolean consumed;

        CallbackOnce(Callback callback) {
            this.callback = callback;
        }

        void rewarded() {
            if (consumed) {
                return;
            }
            consumed = true;
            callback.onRewardEarned();
        }

        void unavailable() {
            if (consumed) {
                return;
            }
            consumed = true;
            callback.onUnavailable();
        }
    }
}
