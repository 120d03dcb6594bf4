// Stand-in for the StartApp SDK: native ad display callbacks.
package com.startapp.sdk.ads.nativead;

public interface NativeAdDisplayListener {
    void adDisplayed(NativeAdInterface nativeAd);

    void adClicked(NativeAdInterface nativeAd);

    void adNotDisplayed(NativeAdInterface nativeAd);

    void adHidden(NativeAdInterface nativeAd);
}
