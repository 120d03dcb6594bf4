/*
 * Fills a LinearLayout with one StartApp native ad and falls back to a banner when no native ad
 * can be shown. showInlineNativeAd clears the container, checks Constant and the app's ad switch,
 * tags the container with a fresh request ID, and starts a load. Each later step runs via post on
 * the container and first checks that tag, so a newer request or clearInlineNativeAd turns stale
 * results into no-ops. bindNativeAd inflates and fills the ad view, registers it for clicks, and
 * stores the ad in a second tag, which clearInlineNativeAd uses to unregister it.
 */
package com.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdDisplayListener;
import com.startapp.sdk.ads.nativead.NativeAdInterface;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;
import java.util.UUID;

public final class StartAppNativeAds {

    private StartAppNativeAds() {
    }

    /**
     * Ads are requested only for network type "2" with banners enabled and a publisher ID. A null
     * application does not block the request; only an application that reports ads as off does.
     * The container is cleared first, so on an early return it stays empty and GONE.
     */
    public static void showInlineNativeAd(@NonNull Context context, @NonNull LinearLayout nativeAdContainer) {
        clearInlineNativeAd(nativeAdContainer);

        MyApplication myApplication = MyApplication.getInstance();
        if (!"2".equals(Constant.adNetworkType)
                || !Constant.isBanner
                || TextUtils.isEmpty(Constant.appIdOrPublisherId)
                || (myApplication != null && !myApplication.shouldShowAds())) {
            return;
        }

        // A random ID for each call lets callbacks from an older load recognize that a newer one
        // has replaced them.
        String requestId = UUID.randomUUID().toString();
        nativeAdContainer.setTag(R.id.tag_startapp_native_request_id, requestId);

        StartAppNativeAd startAppNativeAd = new StartAppNativeAd(context.getApplicationContext());
        // Asks for a single ad and downloads bitmaps automatically, so image bitmaps may already
        // be present when the ad is bound.
        startAppNativeAd.loadAd(
                new NativeAdPreferences()
                        .setAdsNumber(1)
                        .setAutoBitmapDownload(true),
                new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        // post moves the work onto the container's thread. The check drops results
                        // for a container that was cleared or reused by a newer call.
                        nativeAdContainer.post(() -> {
                            if (!isRequestCurrent(nativeAdContainer, requestId)) {
                                return;
                            }

                            // A null or empty list of ads falls back to a banner.
                            ArrayList<NativeAdDetails> nativeAds = startAppNativeAd.getNativeAds("genres_inline");
                            if (nativeAds == null || nativeAds.isEmpty()) {
                                showBannerFallback(context, nativeAdContainer, requestId);
                                return;
                            }

                            // Only the first ad is bound, matching the request for one.
                            bindNativeAd(context, nativeAdContainer, requestId, nativeAds.get(0));
                        });
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                        nativeAdContainer.post(() -> {
                            if (!isRequestCurrent(nativeAdContainer, requestId)) {
                                return;
                            }
                            showBannerFallback(context, nativeAdContainer, requestId);
                        });
                    }
                });
    }

    /**
     * Unregisters any bound native ad and removes the request tag, which invalidates every pending
     * callback for this container, then leaves it empty and GONE. A null container is ignored.
     */
    public static void clearInlineNativeAd(@Nullable LinearLayout nativeAdContainer) {
        if (nativeAdContainer == null) {
            return;
        }

        Object existingAd = nativeAdContainer.getTag(R.id.tag_startapp_native_details);
        if (existingAd instanceof NativeAdDetails) {
            try {
                ((NativeAdDetails) existingAd).unregisterView();
            } catch (Throwable throwable) {
                // Ignore unregister failures.
            }
        }

        nativeAdContainer.setTag(R.id.tag_startapp_native_details, null);
        nativeAdContainer.setTag(R.id.tag_startapp_native_request_id, null);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.GONE);
    }

    /**
     * For a stale request the ad is unregistered and nothing is shown. Each view missing from the
     * layout is skipped on its own, and empty ad texts are replaced by default strings.
     */
    private static void bindNativeAd(@NonNull Context context,
                                     @NonNull LinearLayout nativeAdContainer,
                                     @NonNull String requestId,
                                     @NonNull NativeAdDetails nativeAd) {
        if (!isRequestCurrent(nativeAdContainer, requestId)) {
            try {
                nativeAd.unregisterView();
            } catch (Throwable throwable) {
                // Ignore unregister failures.
            }
            return;
        }

        View nativeAdView = LayoutInflater.from(context).inflate(R.layout.view_startapp_native_ad, nativeAdContainer, false);
        ImageView nativeAdIcon = nativeAdView.findViewById(R.id.ivNativeAdIcon);
        TextView nativeAdLabel = nativeAdView.findViewById(R.id.tvNativeAdLabel);
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.tvNativeAdTitle);
        TextView nativeAdDescription = nativeAdView.findViewById(R.id.tvNativeAdDescription);
        TextView nativeAdCta = nativeAdView.findViewById(R.id.btnNativeAdCta);

        if (nativeAdLabel != null) {
            nativeAdLabel.setText(context.getString(R.string.startapp_native_ad_label));
        }

        if (nativeAdTitle != null) {
            String title = nativeAd.getTitle();
            nativeAdTitle.setText(TextUtils.isEmpty(title)
                    ? context.getString(R.string.startapp_native_default_title)
                    : title);
        }

        if (nativeAdDescription != null) {
            String description = nativeAd.getDescription();
            nativeAdDescription.setText(TextUtils.isEmpty(description)
                    ? context.getString(R.string.startapp_native_default_description)
                    : description);
        }

        if (nativeAdCta != null) {
            String callToAction = nativeAd.getCallToAction();
            nativeAdCta.setText(TextUtils.isEmpty(callToAction)
                    ? context.getString(R.string.startapp_native_default_cta)
                    : callToAction);
        }

        // The icon uses the secondary image first, then the main image, then a placeholder, so it
        // shows the placeholder until an image is available.
        Bitmap secondaryImageBitmap = nativeAd.getSecondaryImageBitmap();
        Bitmap imageBitmap = nativeAd.getImageBitmap();
        if (nativeAdIcon != null) {
            if (secondaryImageBitmap != null) {
                nativeAdIcon.setImageBitmap(secondaryImageBitmap);
            } else if (imageBitmap != null) {
                nativeAdIcon.setImageBitmap(imageBitmap);
            } else {
                nativeAdIcon.setImageResource(R.drawable.place_holder_movie);
            }
        }

        // When the images finish loading, the icon is refreshed on the container's thread with the
        // same order of preference. If neither image arrived, the placeholder set above stays.
        nativeAd.loadImages(context, () -> nativeAdContainer.post(() -> {
            if (!isRequestCurrent(nativeAdContainer, requestId) || nativeAdIcon == null) {
                return;
            }

            Bitmap loadedSecondaryImage = nativeAd.getSecondaryImageBitmap();
            Bitmap loadedImage = nativeAd.getImageBitmap();
            if (loadedSecondaryImage != null) {
                nativeAdIcon.setImageBitmap(loadedSecondaryImage);
            } else if (loadedImage != null) {
                nativeAdIcon.setImageBitmap(loadedImage);
            }
        }));

        // Both the whole ad view and the call-to-action button are registered as clickable.
        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdView);
        if (nativeAdCta != null) {
            clickableViews.add(nativeAdCta);
        }

        nativeAd.registerViewForInteraction(nativeAdView, clickableViews, new NativeAdDisplayListener() {
            @Override
            public void adDisplayed(NativeAdInterface nativeAd) {
            }

            @Override
            public void adClicked(NativeAdInterface nativeAd) {
            }

            // When the SDK reports the ad was not displayed, the banner fallback replaces it; its
            // clear step unregisters any ad stored in the details tag.
            @Override
            public void adNotDisplayed(NativeAdInterface nativeAd) {
                showBannerFallback(context, nativeAdContainer, requestId);
            }

            @Override
            public void adHidden(NativeAdInterface nativeAd) {
            }
        });

        // The ad is stored before the views are swapped so that a later clear can unregister it;
        // removeAllViews drops any earlier content.
        nativeAdContainer.setTag(R.id.tag_startapp_native_details, nativeAd);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing for a stale request. Otherwise it clears the container, which also removes the
     * request tag, and hands the container to BannerAds. With the tag gone, any later callback
     * from this request, including the image refresh, stops at its check.
     */
    private static void showBannerFallback(@NonNull Context context,
                                           @NonNull LinearLayout nativeAdContainer,
                                           @NonNull String requestId) {
        if (!isRequestCurrent(nativeAdContainer, requestId)) {
            return;
        }

        clearInlineNativeAd(nativeAdContainer);
        BannerAds.showBannerAds(context, nativeAdContainer);
    }

    /**
     * Compares with equals against the stored tag. Once the container is cleared the tag is null
     * and never matches, since requestId is non-null.
     */
    private static boolean isRequestCurrent(@NonNull LinearLayout nativeAdContainer, @NonNull String requestId) {
        return requestId.equals(nativeAdContainer.getTag(R.id.tag_startapp_native_request_id));
    }
}
