// Stand-in for the Wortise SDK: an interstitial. It loads no content; shown, it is an empty
// full-screen window that closes at once, and each load shows once.
package com.wortise.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wortise.ads.AdError;

import stub.sdk.EmptyFullScreenAd;

public class InterstitialAd {

    public interface Listener {
        void onInterstitialLoaded(InterstitialAd ad);

        void onInterstitialFailed(InterstitialAd ad, AdError error);

        void onInterstitialDismissed(InterstitialAd ad);

        void onInterstitialClicked(InterstitialAd ad);

        void onInterstitialShown(InterstitialAd ad);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String adUnitId;
    private Listener listener;
    private boolean available;

    public InterstitialAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (context == null || TextUtils.isEmpty(adUnitId)) {
                if (listener != null) {
                    listener.onInterstitialFailed(this, new AdError("A context and an ad unit id are needed"));
                }
                return;
            }
            // Any context with a non-empty ad unit id loads here, while the Wortise SDK fetches
            // over the network and can report onInterstitialFailed.
            available = true;
            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    public void showAd() {
        if (!available) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onInterstitialFailed(this, new AdError("showAd() was called with no ad available"));
                }
            });
            return;
        }
        available = false;
        EmptyFullScreenAd.show(context, () -> {
            if (listener != null) {
                listener.onInterstitialShown(this);
            }
        }, () -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
    }
}
