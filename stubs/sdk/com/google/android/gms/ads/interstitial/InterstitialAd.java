// Stand-in for the Google Mobile Ads SDK: an interstitial. It loads no content; shown, it is an
// empty full-screen window that closes at once, and each loaded ad shows once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import stub.sdk.EmptyFullScreenAd;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || TextUtils.isEmpty(adUnitId) || adRequest == null) {
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "A context, an ad unit id and a request are needed"));
                return;
            }
            // Loads always succeed here once the arguments are set, while the Google Mobile Ads
            // SDK fetches over the network and can fail.
            loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        if (shown || activity == null || activity.isFinishing()) {
            mainHandler.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad was already shown or there is no activity to show it in"));
                }
            });
            return;
        }
        shown = true;
        // The SDK's onAdShowedFullScreenContent and onAdImpression have no counterpart here, so
        // the shown step is empty.
        EmptyFullScreenAd.show(activity, () -> {
        }, () -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
