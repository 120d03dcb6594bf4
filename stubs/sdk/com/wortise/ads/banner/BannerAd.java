// Stand-in for the Wortise SDK: a banner view. It loads no content: once loaded it is an empty
// frame of the size's height.
package com.wortise.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.wortise.ads.AdSize;

public class BannerAd extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    public BannerAd(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || adSize == null || TextUtils.isEmpty(adUnitId)) {
                return;
            }
            setMinimumHeight(Math.round(adSize.getHeightDp() * getResources().getDisplayMetrics().density));
            requestLayout();
        });
    }

    // A destroyed banner reports no later load.
    public void destroy() {
        destroyed = true;
    }
}
