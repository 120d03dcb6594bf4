// Stand-in for media3's IMA extension (androidx.media3:media3-exoplayer-ima, not served here): an
// AdsLoader that requests no ad tag and reports, for every ads media source, a playback state with
// no ad groups, so the content plays on.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {

        public Builder(Context context) {
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<EventListener> startedListeners = new HashSet<>();

    private ImaAdsLoader() {
    }

    @Override
    public void setPlayer(Player player) {
        // With no ads to play there is nothing to follow on the player.
    }

    @Override
    public void release() {
        startedListeners.clear();
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        startedListeners.add(eventListener);
        mainHandler.post(() -> {
            if (startedListeners.contains(eventListener)) {
                eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
            }
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        startedListeners.remove(eventListener);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }
}
