// Stand-in for the Google Mobile Ads SDK: a banner view. It loads no content: once loaded it is an
// empty frame of the requested height.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId) || adSize == null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(1, "The ad unit id and ad size must be set before loadAd"));
                }
                return;
            }
            setMinimumHeight(Math.round(adSize.getHeightDp() * getResources().getDisplayMetrics().density));
            requestLayout();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    // A destroyed banner reports no later load.
    public void destroy() {
        destroyed = true;
    }
}
