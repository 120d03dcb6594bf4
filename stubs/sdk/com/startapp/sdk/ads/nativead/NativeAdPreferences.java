// Stand-in for the StartApp SDK: what a native ad request asks for.
package com.startapp.sdk.ads.nativead;

public class NativeAdPreferences {

    private int adsNumber = 1;

    public NativeAdPreferences() {
    }

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    int getAdsNumber() {
        return adsNumber;
    }
}
