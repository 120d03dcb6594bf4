// Stand-in for the Facebook Audience Network SDK: a banner view. It loads no content: once loaded
// it is an empty frame of the size's height.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        AdListener listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (TextUtils.isEmpty(placementId) || adSize == null) {
                if (listener != null) {
                    listener.onError(this, new AdError(1, "A placement id and an ad size are needed"));
                }
                return;
            }
            // The real Audience Network banner shows a fetched ad; this stub only sets a minimum
            // height from the size, so BANNER_HEIGHT_50 at density 2 gives 100 px.
            setMinimumHeight(Math.round(adSize.getHeightDp() * getResources().getDisplayMetrics().density));
            requestLayout();
            if (listener != null) {
                listener.onAdLoaded(this);
                listener.onLoggingImpression(this);
            }
        });
    }

    public static final class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener listener;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    // A destroyed banner reports no later load.
    public void destroy() {
        destroyed = true;
    }
}
