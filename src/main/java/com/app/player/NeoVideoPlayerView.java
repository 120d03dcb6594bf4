/*
 * PlayerView subclass that, from every constructor, turns on controller use, hide-on-touch and
 * auto-show, disables clipping, and listens for window insets. Each time insets arrive, the top
 * bar and bottom container are repadded in pixels converted from dp. The system bar and cutout
 * sizes are added so their contents clear those areas, and the live layout uses tighter padding
 * than the standard one.
 */
package com.app.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.ui.PlayerView;

import com.app.truefutv.R;

/**
 * Media3 PlayerView that lifts its overlay content above system bars and display cutouts.
 */
public class NeoVideoPlayerView extends PlayerView {

    public NeoVideoPlayerView(@NonNull Context context) {
        super(context);
        init();
    }

    public NeoVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NeoVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setUseController(true);
        setControllerHideOnTouch(true);
        setControllerAutoShow(true);
        setClipChildren(false);
        setClipToPadding(false);

        // Insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            applyOverlayInsets(insets);
            return insets;
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a fresh insets pass on attach so padding is applied once the view is in a
        // window.
        ViewCompat.requestApplyInsets(this);
    }

    private void applyOverlayInsets(WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );

        // Checked on every insets pass, so a controller layout swapped in later is picked up.
        boolean liveLayout = findViewById(R.id.live_controller_marker) != null;

        View topBar = findViewById(R.id.player_top_bar);
        if (topBar != null) {
            if (liveLayout) {
                // Example at density 2 with a 48 px status bar: the live top padding is 20 + 48 =
                // 68 px and the standard one is 24 + 48 = 72 px.
                topBar.setPadding(
                        dp(14),
                        dp(10) + systemBars.top,
                        dp(14),
                        dp(8)
                );
            } else {
                topBar.setPadding(
                        dp(16),
                        dp(12) + systemBars.top,
                        dp(16),
                        dp(8)
                );
            }
        }

        View bottomContainer = findViewById(R.id.player_bottom_container);
        if (bottomContainer != null) {
            if (liveLayout) {
                bottomContainer.setPadding(
                        dp(4),
                        dp(26),
                        dp(4),
                        dp(6) + systemBars.bottom
                );
            } else {
                bottomContainer.setPadding(
                        dp(16),
                        dp(8),
                        dp(16),
                        dp(16) + systemBars.bottom
                );
            }
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 14 dp at density 1.5 gives 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
