// Stand-in for the StartApp SDK: one loaded native ad. It has no content (no texts, no images);
// registered on a view it reports a display and reports clicks on the clickable views.
package com.startapp.sdk.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAdDetails implements NativeAdInterface {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<View> registeredViews = new ArrayList<>();

    NativeAdDetails() {
    }

    /**
     * Always empty in this stub, unlike the StartApp SDK, whose native ad gives the served ad's
     * title; the description and call to action below are empty likewise.
     */
    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }

    public Bitmap getSecondaryImageBitmap() {
        return null;
    }

    public Bitmap getImageBitmap() {
        return null;
    }

    public void loadImages(Context context, Runnable onImagesLoaded) {
        mainHandler.post(onImagesLoaded);
    }

    public void registerViewForInteraction(View view, List<View> clickableViews, NativeAdDisplayListener listener) {
        unregisterView();
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(clicked -> {
                if (listener != null) {
                    listener.adClicked(this);
                }
            });
            registeredViews.add(clickableView);
        }
        mainHandler.post(() -> {
            if (listener != null && !registeredViews.isEmpty()) {
                listener.adDisplayed(this);
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }
}
