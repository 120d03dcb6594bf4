// Stand-in for the StartApp SDK: a banner view. It starts loading when created and loads no
// content: once loaded it is an empty frame 50 dp high.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

    private static final int BANNER_HEIGHT_DP = 50;

    public Banner(Context context, BannerListener bannerListener) {
        super(context);
        setOnClickListener(view -> {
            if (bannerListener != null) {
                bannerListener.onClick(this);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            setMinimumHeight(Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density));
            requestLayout();
            if (bannerListener != null) {
                bannerListener.onReceiveAd(this);
                bannerListener.onImpression(this);
            }
        });
    }
}
