/*
 * Shows a remote logo in an ImageView, with a text label standing in for it when there is no
 * usable URL, no image view, or the load fails. Both overloads end in the five-argument bind. That
 * method clears or loads the image and uses showFallback and hideFallback to keep the label in
 * step with the image view. The logo stays hidden until the ImageLoader callback reports success.
 */
package com.app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class LogoViewBinder {

    private LogoViewBinder() {}

    /**
     * Shows the fallback text while the image loads.
     */
    public static void bind(final ImageView logoView,
                             final TextView fallbackView,
                             String logoUrl,
                             final String fallbackText) {
        bind(logoView, fallbackView, logoUrl, fallbackText, true);
    }

    public static void bind(final ImageView logoView,
                             final TextView fallbackView,
                             String logoUrl,
                             final String fallbackText,
                             boolean showFallbackWhileLoading) {
        // A null, blank or literal "null" URL counts as no logo at all. The old drawable is
        // cleared so a reused view does not keep showing a previous image.
        final String url = logoUrl == null ? "" : logoUrl.trim();

        if (url.isEmpty() || "null".equalsIgnoreCase(url)) {
            if (logoView != null) {
                logoView.setVisibility(View.GONE);
                logoView.setImageDrawable(null);
            }
            showFallback(fallbackView, fallbackText);
            return;
        }

        // With a URL but no image view, the text label is the only thing that can be shown.
        if (logoView == null) {
            showFallback(fallbackView, fallbackText);
            return;
        }

        if (showFallbackWhileLoading) {
            showFallback(fallbackView, fallbackText);
        } else {
            hideFallback(fallbackView);
        }

        // The logo is hidden before loading and only made visible in onSuccess. onError hides it
        // again and restores the fallback label.
        logoView.setVisibility(View.GONE);
        ImageLoader.loadLogo(logoView, url, new ImageLoader.LoadListener() {
            @Override
            public void onSuccess() {
                logoView.setVisibility(View.VISIBLE);
                hideFallback(fallbackView);
            }

            @Override
            public void onError() {
                logoView.setVisibility(View.GONE);
                showFallback(fallbackView, fallbackText);
            }
        });
    }

    private static void hideFallback(TextView fallbackView) {
        if (fallbackView == null) {
            return;
        }
        fallbackView.setText(null);
        fallbackView.setVisibility(View.GONE);
    }

    private static void showFallback(TextView fallbackView, String fallbackText) {
        if (fallbackView == null) {
            return;
        }

        // Blank or null fallback text hides the label instead of showing an empty TextView, so on
        // error both views may end up gone.
        String safeFallback = fallbackText == null ? "" : fallbackText.trim();
        if (safeFallback.isEmpty()) {
            fallbackView.setText(null);
            fallbackView.setVisibility(View.GONE);
            return;
        }

        fallbackView.setText(safeFallback);
        fallbackView.setVisibility(View.VISIBLE);
    }
}
