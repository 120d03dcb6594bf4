/*
 * Gates an item click behind an occasional full-screen interstitial ad and then forwards the click
 * to the caller's listener. showInterstitialAds counts calls in the shared Constant fields; on
 * every Nth call it loads an ad from the network selected by Constant.adNetworkType and forwards
 * the click once the ad is dismissed or fails. In every other case the click goes straight
 * through. Unity Ads goes through showUnityInterstitial, which first initializes that SDK if
 * needed. Each forwarding step ends in dispatchClick, so callers get control back through the
 * listener rather than a return value.
 */
package com.app.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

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

public class PopUpAds {
    /**
     * Entry point for a click that may be preceded by an ad. The ad loads asynchronously, so the
     * listener may be called later than this method returns, usually from an SDK callback.
     */
    public static void showInterstitialAds(Context context, int position, RvOnClickListener rvOnClickListener) {
        MyApplication myApplication = MyApplication.getInstance();
        // With no application instance the ad is treated as allowed, so only
        // Constant.isInterstitial decides.
        boolean isAdAllowed = myApplication == null || myApplication.shouldShowAds();

        if (Constant.isInterstitial && isAdAllowed) {
            // A zero or negative interval switches ads off entirely, and the counter is left
            // untouched.
            if (Constant.interstitialAdCount <= 0) {
                dispatchClick(rvOnClickListener, position);
                return;
            }

            // Counter example with interstitialAdCount 3: calls one and two raise it to 1 and 2
            // and pass straight through, and call three reaches 3, is reset and shows an ad.
            Constant.adCountIncrement++;
            if (Constant.adCountIncrement < Constant.interstitialAdCount) {
                dispatchClick(rvOnClickListener, position);
                return;
            }

            // Reset happens before any network call, so a failed or skipped load still uses up
            // this ad turn.
            Constant.adCountIncrement = 0;
            // A non-Activity context yields null, and each network branch below that needs an
            // Activity then forwards the click at once.
            Activity activity = context instanceof Activity ? (Activity) context : null;

            // A null type becomes empty and surrounding spaces are trimmed, so " 1 " still selects
            // AdMob while anything unmatched hits the default branch.
            String adType = Constant.adNetworkType == null ? "" : Constant.adNetworkType.trim();
            switch (adType) {
                case "1":
                    // AdMob Interstitial
                    if (activity != null && !TextUtils.isEmpty(Constant.interstitialId)) {
                        // AdMob: the click is held until the load fails, the ad fails to show or
                        // the user dismisses it.
                        InterstitialAd.load(activity, Constant.interstitialId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                // The content callback is set before show, so dismissal and show
                                // failure can resume the click.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                        dispatchClick(rvOnClickListener, position);
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        dispatchClick(rvOnClickListener, position);
                                    }
                                });
                                interstitialAd.show(activity);
                            }
                        });
                    } else {
                        dispatchClick(rvOnClickListener, position);
                    }
                    break;
                case "2":
                    // StartApp Interstitial
                    StartAppAd startAppAd = new StartAppAd(context);
                    startAppAd.loadAd(new AdEventListener() {
                        @Override
                        public void onReceiveAd(Ad ad) {
                            // showAd returns whether display started; hidden and not-displayed
                            // callbacks both forward the click.
                            boolean showAd = startAppAd.showAd(new AdDisplayListener() {
                                @Override
                                public void adHidden(Ad ad) {
                                    dispatchClick(rvOnClickListener, position);
                                }

                                @Override
                                public void adDisplayed(Ad ad) {
                                }

                                @Override
                                public void adClicked(Ad ad) {
                                }

                                @Override
                                public void adNotDisplayed(Ad ad) {
                                    dispatchClick(rvOnClickListener, position);
                                }
                            });
                            // A false result from showAd forwards the click here as well.
                            if (!showAd) {
                                dispatchClick(rvOnClickListener, position);
                            }
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {
                            dispatchClick(rvOnClickListener, position);
                        }
                    });
                    break;
                case "3":
                    // Facebook Interstitial
                    if (activity != null && !TextUtils.isEmpty(Constant.interstitialId)) {
                        // Facebook: the listener is attached through the load config built below,
                        // and the ad is shown from onAdLoaded.
                        com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(activity, Constant.interstitialId);
                        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onAdLoaded(com.facebook.ads.Ad ad) {
                                interstitialAd.show();
                            }

                            @Override
                            public void onAdClicked(com.facebook.ads.Ad ad) {
                            }

                            @Override
                            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                            }

                            @Override
                            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                            }
                        };
                        // CacheFlag.ALL asks the SDK to prefetch all ad assets before onAdLoaded.
                        com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).withCacheFlags(CacheFlag.ALL).build();
                        interstitialAd.loadAd(interstitialLoadAdConfig);
                    } else {
                        dispatchClick(rvOnClickListener, position);
                    }
                    break;
                case "4":
                    // AppLovin (MAX) Interstitial
                    if (activity != null && !TextUtils.isEmpty(Constant.interstitialId)) {
                        // AppLovin MAX: the ad is shown as soon as it loads; hide, load failure
                        // and display failure each forward the click.
                        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(Constant.interstitialId, activity);
                        maxInterstitialAd.setListener(new MaxAdListener() {
                            @Override
                            public void onAdLoaded(MaxAd ad) {
                                maxInterstitialAd.showAd();
                            }

                            @Override
                            public void onAdHidden(MaxAd ad) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onAdLoadFailed(String adUnitId, MaxError error) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onAdClicked(MaxAd ad) {
                            }

                            @Override
                            public void onAdDisplayed(MaxAd ad) {
                            }
                        });
                        maxInterstitialAd.loadAd();
                    } else {
                        dispatchClick(rvOnClickListener, position);
                    }
                    break;
                case "5":
                    // Wortise Interstitial
                    if (activity != null && !TextUtils.isEmpty(Constant.interstitialId)) {
                        com.wortise.ads.interstitial.InterstitialAd mInterstitial = new com.wortise.ads.interstitial.InterstitialAd(activity, Constant.interstitialId);
                        mInterstitial.setListener(new com.wortise.ads.interstitial.InterstitialAd.Listener() {
                            @Override
                            public void onInterstitialLoaded(com.wortise.ads.interstitial.InterstitialAd ad) {
                                // Even after a load callback the ad is only shown if isAvailable
                                // reports it ready; otherwise the click continues immediately.
                                if (mInterstitial.isAvailable()) {
                                    mInterstitial.showAd();
                                } else {
                                    dispatchClick(rvOnClickListener, position);
                                }
                            }

                            @Override
                            public void onInterstitialFailed(com.wortise.ads.interstitial.InterstitialAd ad, com.wortise.ads.AdError error) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onInterstitialDismissed(com.wortise.ads.interstitial.InterstitialAd ad) {
                                dispatchClick(rvOnClickListener, position);
                            }

                            @Override
                            public void onInterstitialClicked(com.wortise.ads.interstitial.InterstitialAd ad) {
                            }

                            @Override
                            public void onInterstitialShown(com.wortise.ads.interstitial.InterstitialAd ad) {
                            }
                        });
                        mInterstitial.loadAd();
                    } else {
                        dispatchClick(rvOnClickListener, position);
                    }
                    break;
                case "6":
                    // Unity Ads Interstitial
                    showUnityInterstitial(activity, position, rvOnClickListener);
                    break;
                default:
                    dispatchClick(rvOnClickListener, position);
                    break;
            }
        } else {
            dispatchClick(rvOnClickListener, position);
        }
    }

    /**
     * Shows a Unity Ads interstitial, initializing the SDK on first use. It needs an Activity plus
     * both the app/publisher id and the placement id, and otherwise forwards the click
     * immediately.
     */
    private static void showUnityInterstitial(Activity activity, int position, RvOnClickListener rvOnClickListener) {
        if (activity == null || TextUtils.isEmpty(Constant.appIdOrPublisherId) || TextUtils.isEmpty(Constant.interstitialId)) {
            dispatchClick(rvOnClickListener, position);
            return;
        }

        // Ensures the click is dispatched only once, whichever callback fires first
        final boolean[] completed = new boolean[]{false};
        // A one-element array gives the lambda a mutable flag it can capture, since captured
        // locals must be effectively final.
        final Runnable continueAction = () -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            dispatchClick(rvOnClickListener, position);
        };

        // Load-then-show is wrapped in a Runnable so it can run right away or from the
        // initialization callback below.
        Runnable loadAndShow = () -> UnityAds.load(Constant.interstitialId, new UnityAdsLoadOptions(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // The placement id reported by the load callback is the one shown.
                UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String adPlacementId, UnityAds.UnityAdsShowError error, String message) {
                        continueAction.run();
                    }

                    @Override
                    public void onUnityAdsShowStart(String adPlacementId) {
                    }

                    @Override
                    public void onUnityAdsShowClick(String adPlacementId) {
                    }

                    @Override
                    public void onUnityAdsShowComplete(String adPlacementId, UnityAds.UnityAdsShowCompletionState state) {
                        // Completion fires for both skipped and finished ads, and either one
                        // resumes the click.
                        continueAction.run();
                    }
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                continueAction.run();
            }
        });

        // An already initialized SDK skips initialize and goes straight to loading.
        if (UnityAds.isInitialized()) {
            loadAndShow.run();
            return;
        }

        // Initialization uses the application context and passes false for test mode. On success
        // it chains into loadAndShow; on failure it forwards the click.
        UnityAds.initialize(activity.getApplicationContext(), Constant.appIdOrPublisherId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                loadAndShow.run();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                continueAction.run();
            }
        });
    }

    /**
     * The listener must be non-null, since every path in this class ends here and calls it
     * directly.
     */
    private static void dispatchClick(RvOnClickListener rvOnClickListener, int position) {
        rvOnClickListener.onItemClick(position);
    }
}
