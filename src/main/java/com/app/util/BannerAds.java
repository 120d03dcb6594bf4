/*
 * Fills a LinearLayout container with one banner from the ad network chosen by
 * Constant.adNetworkType ("1" to "5"), using Constant.bannerId as the unit id. Each call first
 * destroys and removes any earlier ad views and hides the container. The container is shown when
 * that network's listener reports a load, except for "5", which is shown at once. On failure the
 * container is torn down and hidden again. Nothing is loaded when Constant.isBanner is false or
 * the application instance says ads should not be shown.
 */
package com.app.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.wortise.ads.banner.BannerAd;

public class BannerAds {

    public static void showBannerAds(Context context, LinearLayout mAdViewLayout) {

        if (context == null || mAdViewLayout == null) {
            return;
        }

        // Clearing first keeps repeated calls from stacking banners and releases the previous SDK
        // view. The container then stays GONE until a load succeeds.
        destroyAdViews(mAdViewLayout);
        mAdViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mAdViewLayout.setVisibility(View.GONE);

        MyApplication globalInstance = MyApplication.getInstance();
        // A null application instance does not block ads. Only a false isBanner flag or a false
        // shouldShowAds() returns early.
        if (!Constant.isBanner || (globalInstance != null && !globalInstance.shouldShowAds())) {
            return;
        }

        // Trimming lets " 1 " match case "1". A null value becomes empty and returns early.
        final String adNetworkType = Constant.adNetworkType == null ? "" : Constant.adNetworkType.trim();
        if (TextUtils.isEmpty(adNetworkType)) {
            return;
        }

        // Every network except "2" needs a unit id. An empty id returns here and leaves the
        // container empty and hidden.
        if (requiresBannerUnitId(adNetworkType) && TextUtils.isEmpty(Constant.bannerId)) {
            return;
        }

        switch (adNetworkType) {
            case "1":
                AdView adView = new AdView(context);
                adView.setAdUnitId(Constant.bannerId);
                // The adaptive size is computed from the container's current width, or from the
                // screen width if layout has not happened yet.
                adView.setAdSize(resolveAdaptiveAdMobSize(context, mAdViewLayout));
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdViewLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed AdMob load destroys the AdView as well as removing it, so a
                        // later call starts from an empty container.
                        destroyAdViews(mAdViewLayout);
                        mAdViewLayout.setVisibility(View.GONE);
                    }
                });

                // The view is added while the container is still GONE, so it only becomes visible
                // through onAdLoaded.
                mAdViewLayout.addView(adView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adView.loadAd(new AdRequest.Builder().build());
                break;

            case "2":
                // The StartApp banner takes its listener in the constructor and is added directly,
                // with no unit id and no explicit load call here.
                mAdViewLayout.addView(new Banner(context, new BannerListener() {
                    @Override
                    public void onReceiveAd(View view) {
                        mAdViewLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailedToReceiveAd(View view) {
                        // destroyAdViews has no branch for this Banner type, so failure just
                        // removes the children.
                        mAdViewLayout.removeAllViews();
                        mAdViewLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onClick(View view) {
                    }

                    @Override
                    public void onImpression(View view) {
                    }
                }));
                break;

            case "3":
                com.facebook.ads.AdView fanAdView = new com.facebook.ads.AdView(
                        context,
                        Constant.bannerId,
                        AdSize.BANNER_HEIGHT_50);
                // The listener is attached through the load config. The view is added to the
                // container after loading starts, and the container stays hidden until onAdLoaded.
                fanAdView.loadAd(fanAdView.buildLoadAdConfig()
                        .withAdListener(new com.facebook.ads.AdListener() {
                            @Override
                            public void onError(Ad ad, AdError adError) {
                                destroyAdViews(mAdViewLayout);
                                mAdViewLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                mAdViewLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                            }
                        })
                        .build());
                mAdViewLayout.addView(fanAdView);
                break;

            case "4":
                MaxAdView maxAdView = new MaxAdView(Constant.bannerId, context);
                // The height comes from the applovin_banner_height dimension resource. The width
                // fills the container.
                int height = context.getResources().getDimensionPixelSize(R.dimen.applovin_banner_height);
                maxAdView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height));
                maxAdView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdExpanded(MaxAd ad) {
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        mAdViewLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        destroyAdViews(mAdViewLayout);
                        mAdViewLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        // A display failure is handled like a load failure: the view is destroyed
                        // and the container hidden.
                        destroyAdViews(mAdViewLayout);
                        mAdViewLayout.setVisibility(View.GONE);
                    }
                });
                maxAdView.loadAd();
                mAdViewLayout.addView(maxAdView);
                break;

            case "5":
                // The Wortise banner gets no listener, so the container is made visible right
                // after loadAd, whatever the load result. It reuses the AppLovin height dimension.
                BannerAd wortiseBannerAd = new BannerAd(context);
                wortiseBannerAd.setAdSize(com.wortise.ads.AdSize.HEIGHT_50);
                wortiseBannerAd.setAdUnitId(Constant.bannerId);
                wortiseBannerAd.loadAd();
                int wortiseHeight = context.getResources().getDimensionPixelSize(R.dimen.applovin_banner_height);
                wortiseBannerAd.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        wortiseHeight));
                mAdViewLayout.addView(wortiseBannerAd);
                mAdViewLayout.setVisibility(View.VISIBLE);
                break;

            default:
                // Reached only for non-empty, unknown values that have a unit id. The container is
                // left empty and hidden.
                mAdViewLayout.removeAllViews();
                mAdViewLayout.setVisibility(View.GONE);
                break;
        }

    }

    // StartApp banners need no unit id
    private static boolean requiresBannerUnitId(String adNetworkType) {
        // Any other value, including unknown ones, counts as needing an id. An unknown type with
        // an empty id therefore returns before reaching the default branch.
        return !"2".equals(adNetworkType);
    }

    // Destroys any ad views in the container, then removes all children.
    private static void destroyAdViews(LinearLayout mAdViewLayout) {
        // Only the four SDK view types are destroyed. Any other child, such as a StartApp Banner,
        // is just removed below.
        for (int i = 0; i < mAdViewLayout.getChildCount(); i++) {
            View child = mAdViewLayout.getChildAt(i);
            if (child instanceof AdView) {
                ((AdView) child).destroy();
            } else if (child instanceof com.facebook.ads.AdView) {
                ((com.facebook.ads.AdView) child).destroy();
            } else if (child instanceof MaxAdView) {
                ((MaxAdView) child).destroy();
            } else if (child instanceof BannerAd) {
                ((BannerAd) child).destroy();
            }
        }
        // Removal happens after the loop, so the child indices stay stable while it iterates.
        mAdViewLayout.removeAllViews();
    }

    private static com.google.android.gms.ads.AdSize resolveAdaptiveAdMobSize(Context context, LinearLayout mAdViewLayout) {
        // getWidth() is 0 before the first layout pass. The fallback is the screen width minus the
        // container's horizontal padding.
        int adWidthPx = mAdViewLayout.getWidth();
        if (adWidthPx <= 0) {
            adWidthPx = context.getResources().getDisplayMetrics().widthPixels
                    - mAdViewLayout.getPaddingLeft()
                    - mAdViewLayout.getPaddingRight();
        }

        // Example: 1080 px at density 2.625 is 411.4, rounded to 411 dp. 720 px at density 3 is
        // 240 dp, which is raised to the 320 dp floor. The anchored adaptive size is then chosen
        // for the current orientation.
        int adWidthDp = Math.max(320, Math.round(adWidthPx / context.getResources().getDisplayMetrics().density));
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidthDp);
    }

}
