// Stand-in for the StartApp SDK: a full-screen ad (interstitial or rewarded video). It loads no
// content; shown, it is an empty full-screen window that closes at once, its empty video played to
// the end. Each load shows once.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

import stub.sdk.EmptyFullScreenAd;

public class StartAppAd extends Ad {

    public enum AdMode {
        REWARDED_VIDEO
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private VideoListener videoListener;
    private AdMode loadedMode;
    private boolean loaded;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /**
     * This is empty because this stub has no splash, while in the StartApp SDK it turns the splash
     * ad off.
     */
    public static void disableSplash() {
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void loadAd(AdEventListener adEventListener) {
        load(null, adEventListener);
    }

    public void loadAd(AdMode adMode, AdEventListener adEventListener) {
        load(adMode, adEventListener);
    }

    private void load(AdMode adMode, AdEventListener adEventListener) {
        mainHandler.post(() -> {
            if (context == null) {
                adEventListener.onFailedToReceiveAd(this);
                return;
            }
            // Any non-null context loads here, while the StartApp SDK fetches over the network and
            // can call onFailedToReceiveAd.
            loadedMode = adMode;
            loaded = true;
            adEventListener.onReceiveAd(this);
        });
    }

    public boolean showAd(AdDisplayListener adDisplayListener) {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final boolean rewardedVideo = loadedMode == AdMode.REWARDED_VIDEO;
        EmptyFullScreenAd.show(context, () -> {
            if (adDisplayListener != null) {
                adDisplayListener.adDisplayed(this);
            }
        }, () -> {
            if (rewardedVideo && videoListener != null) {
                videoListener.onVideoCompleted();
            }
            if (adDisplayListener != null) {
                adDisplayListener.adHidden(this);
            }
        });
        return true;
    }
}
