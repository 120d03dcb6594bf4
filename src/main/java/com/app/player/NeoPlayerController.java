/*
 * Static helper that wires up a Media3 PlayerView's controller. configure applies display options,
 * looks up controller views by id, and attaches click, seek and visibility listeners.
 * updatePlaybackUi and applyLiveMode refresh icons, alpha and visibility, and change nothing until
 * they are called. There is no instance state; shared state lives in view tags. The player view's
 * tag under the live button id records live mode, and the mute button's tag holds the last audible
 * volume for restoring after a mute. Every lookup tolerates a missing view, so layouts lacking
 * some ids still work.
 */
package com.app.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.app.truefutv.R;

public final class NeoPlayerController {

    /**
     * Auto-hide delay used while actively playing; updatePlaybackUi switches to 0 otherwise so the
     * controller stays up.
     */
    public static final int CONTROLLER_HIDE_DELAY_MS = 2_500;

    /**
     * Volume restored by unmute when no earlier audible level was remembered on the mute button.
     */
    private static final float DEFAULT_RESTORE_VOLUME = 1f;
    /**
     * Shared main-thread handler; release clears everything queued on it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private NeoPlayerController() {
    }

    public static void configure(Context context, PlayerView playerView) {
        // Runs first so every lookup by the binders below sees whichever controller layout is then
        // in place.
        ensureControllerLayout(playerView);

        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setUseArtwork(true);
        playerView.setUseController(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerShowTimeoutMs(CONTROLLER_HIDE_DELAY_MS);
        playerView.setControllerAutoShow(true);

        // A missing drawable leaves the view's existing default artwork untouched.
        Drawable artwork = AppCompatResources.getDrawable(context, R.drawable.default_video_artwork);
        if (artwork != null) {
            playerView.setDefaultArtwork(artwork);
        }

        bindPlaybackButtons(playerView);
        bindNavigationButtons(playerView);
        bindVolumeControls(playerView);
        bindLiveButton(playerView);
        // Hides the optional views before the visibility listener takes over; updateMuteUi then
        // syncs the mute icon and slider with the player's volume, or with full volume when no
        // player is attached.
        bindDefaultVisibility(playerView);
        updateMuteUi(playerView);
    }

    public static void updatePlaybackUi(PlayerView playerView, int playbackState, boolean playWhenReady) {
        ImageButton centerPlayPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        ImageButton bottomPlayPause = playerView.findViewById(R.id.btn_bottom_play_pause);
        // Pause icon only while playback is wanted and not finished; an ended item shows play even
        // with playWhenReady still true.
        int icon = playWhenReady && playbackState != Player.STATE_ENDED
                ? R.drawable.ic_netflix_pause
                : R.drawable.ic_youtube_play;

        if (centerPlayPause != null) {
            centerPlayPause.setVisibility(View.VISIBLE);
            centerPlayPause.setImageResource(icon);
        }
        if (bottomPlayPause != null) {
            // The bottom toggle is hidden in live mode, which is read from the view tag first.
            bottomPlayPause.setVisibility(isLiveMode(playerView) ? View.GONE : View.VISIBLE);
            bottomPlayPause.setImageResource(icon);
        }

        // Auto-hide only while actually playing; paused, buffering, idle or ended states get a
        // zero timeout, which keeps Media3 from hiding the controller, and it is shown right away.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            playerView.setControllerShowTimeoutMs(CONTROLLER_HIDE_DELAY_MS);
        } else {
            playerView.setControllerShowTimeoutMs(0);
            playerView.showController();
        }

        updateMuteUi(playerView);
        updateLiveUi(playerView);
    }

    public static void applyLiveMode(PlayerView playerView, boolean isLive) {
        // Stored as a view tag so isLiveMode can read it later without asking the player.
        playerView.setTag(R.id.btn_controller_live, isLive);
        // The marker view identifies the live controller layout; only there does live mode hide
        // the time row and the subtitle button.
        boolean liveLayout = playerView.findViewById(R.id.live_controller_marker) != null;

        // Example: live layout with isLive true hides progress, position, duration and separator;
        // any other combination shows them.
        setVisibility(playerView, liveLayout && isLive ? View.GONE : View.VISIBLE,
                androidx.media3.ui.R.id.exo_progress,
                androidx.media3.ui.R.id.exo_progress,
                androidx.media3.ui.R.id.exo_position,
                androidx.media3.ui.R.id.exo_position,
                androidx.media3.ui.R.id.exo_duration,
                androidx.media3.ui.R.id.exo_duration,
                R.id.tv_time_separator);
        // These four are forced visible even after configure hid them; from then on the visibility
        // listener toggles settings between visible and invisible, while a subtitle button made
        // gone on the next call stays gone.
        setVisibility(playerView, View.VISIBLE,
                R.id.btn_controller_audio,
                R.id.seek_controller_volume,
                R.id.btn_controller_settings,
                R.id.btn_controller_fullscreen);
        setVisibility(playerView, liveLayout && isLive ? View.GONE : View.VISIBLE,
                R.id.btn_controller_subtitle);
        setVisibility(playerView, isLive ? View.GONE : View.VISIBLE,
                R.id.btn_bottom_play_pause);
        setVisibility(playerView, View.VISIBLE, androidx.media3.ui.R.id.exo_play_pause);

        View centerControls = playerView.findViewById(R.id.player_center_controls);
        if (centerControls != null) {
            centerControls.setVisibility(isLive ? View.GONE : View.VISIBLE);
        }
        View progressRow = playerView.findViewById(R.id.exo_progress_row);
        if (progressRow != null) {
            progressRow.setVisibility(View.VISIBLE);
        }

        View rewButton = playerView.findViewById(androidx.media3.ui.R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setVisibility(isLive ? View.GONE : View.VISIBLE);
        }
        View ffwdButton = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setVisibility(isLive ? View.GONE : View.VISIBLE);
        }

        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton != null) {
            liveButton.setVisibility(isLive ? View.VISIBLE : View.GONE);
            liveButton.setTag(isLive);
            liveButton.setSelected(isLive);
        }

        // Must follow the live button's visibility change, since updateLiveUi does nothing unless
        // that button is visible.
        updateLiveUi(playerView);

        // Keeps PlayerView's own button flags in step with the visibility set above, then shows
        // the controller so the new arrangement is seen.
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowRewindButton(!isLive);
        playerView.setShowFastForwardButton(!isLive);
        playerView.showController();
    }

    public static void release() {
        // Removes every pending callback and message on the static handler, whoever posted them.
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    public static boolean isLiveEdge(long offsetMs) {
        // Delegates to NeoPlayerState, which treats an unset offset or one within 15 seconds as at
        // the edge.
        return NeoPlayerState.isLiveEdge(offsetMs);
    }

    /**
     * Either id counts as proof the custom controller is already inflated, so repeat configure
     * calls leave the layout alone.
     */
    private static void ensureControllerLayout(PlayerView playerView) {
        // Switch to the custom controller layout via reflection when it isn't already inflated.
        if (playerView.findViewById(R.id.live_controller_marker) != null
                || playerView.findViewById(R.id.btn_controller_settings) != null) {
            return;
        }
        // If the method lookup or call throws, the exception is swallowed and the current layout
        // stays.
        try {
            playerView.getClass()
                    .getMethod("setControllerLayoutId", int.class)
                    .invoke(playerView, R.layout.exo_controller_neo);
        } catch (Exception ignored) {
        }
    }

    private static void bindPlaybackButtons(PlayerView playerView) {
        ImageButton centerPlayPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        ImageButton bottomPlayPause = playerView.findViewById(R.id.btn_bottom_play_pause);
        View rewButton = playerView.findViewById(androidx.media3.ui.R.id.exo_rew);
        View ffwdButton = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd);

        if (centerPlayPause != null) {
            // A transparent background leaves only the icon drawn on these buttons.
            centerPlayPause.setBackgroundResource(android.R.color.transparent);
            centerPlayPause.setOnClickListener(v -> togglePlayPause(playerView));
        }
        if (bottomPlayPause != null) {
            bottomPlayPause.setBackgroundResource(android.R.color.transparent);
            bottomPlayPause.setOnClickListener(v -> togglePlayPause(playerView));
        }

        if (rewButton != null) {
            rewButton.setOnClickListener(v -> {
                Player player = playerView.getPlayer();
                if (player == null) return;
                // Rewinds 10 seconds, clamped at 0: at 4,000 ms the target is max(0, -6,000) = 0.
                player.seekTo(Math.max(0L, player.getCurrentPosition() - 10_000L));
                pulse(v);
            });
        }
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(v -> {
                Player player = playerView.getPlayer();
                if (player == null) return;
                long duration = player.getDuration();
                long target = player.getCurrentPosition() + 10_000L;
                // Clamps only when the duration is known and positive: at 55,000 ms of 60,000 the
                // target 65,000 becomes 60,000; with TIME_UNSET the raw target is passed on.
                if (duration != C.TIME_UNSET && duration > 0L) {
                    target = Math.min(duration, target);
                }
                player.seekTo(target);
                pulse(v);
            });
        }
    }

    private static void bindNavigationButtons(PlayerView playerView) {
        View backButton = playerView.findViewById(R.id.btn_controller_back);
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                Context context = playerView.getContext();
                // ComponentActivity goes through its back dispatcher so registered back callbacks
                // run; a plain Activity just finishes; any other context does nothing.
                if (context instanceof ComponentActivity) {
                    ((ComponentActivity) context).getOnBackPressedDispatcher().onBackPressed();
                } else if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            });
        }
    }

    private static void bindVolumeControls(PlayerView playerView) {
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeekBar = playerView.findViewById(R.id.seek_controller_volume);

        if (muteButton != null) {
            muteButton.setOnClickListener(v -> toggleMute(playerView));
        }

        if (volumeSeekBar != null) {
            // Progress 0 to 100 maps to volume in hundredths, so 40 means 0.4.
            volumeSeekBar.setMax(100);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignoring programmatic changes keeps the setProgress calls in toggleMute and
                    // updateMuteUi from feeding back into setVolume.
                    if (!fromUser) return;
                    Player player = playerView.getPlayer();
                    if (player == null) return;
                    float volume = progress / 100f;
                    player.setVolume(volume);
                    // Remembers the last audible level on the mute button so unmuting returns to
                    // it.
                    if (volume > 0f && muteButton != null) {
                        muteButton.setTag(volume);
                    }
                    updateMuteUi(playerView);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Re-showing the controller at drag start and end keeps it from hiding while
                    // the slider is in use.
                    playerView.showController();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    playerView.showController();
                }
            });
        }
    }

    private static void bindLiveButton(PlayerView playerView) {
        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton == null) {
            return;
        }
        liveButton.setOnClickListener(v -> {
            Player player = playerView.getPlayer();
            if (player == null) return;
            // For a live stream the default position is at the live edge; play also resumes
            // playback if it was paused.
            player.seekToDefaultPosition();
            player.play();
            updateLiveUi(playerView);
            playerView.showController();
        });
    }

    private static void bindDefaultVisibility(PlayerView playerView) {
        // Captured once here; the listener below keeps using this value even if the layout later
        // changes.
        boolean liveLayout = playerView.findViewById(R.id.live_controller_marker) != null;
        setVisibility(playerView, View.GONE,
                R.id.player_scrim,
                R.id.btn_controller_settings,
                R.id.btn_controller_audio,
                R.id.seek_controller_volume,
                R.id.btn_controller_subtitle,
                R.id.btn_controller_fullscreen,
                R.id.tv_video_title,
                R.id.tv_video_title_center,
                R.id.tv_controller_resize);

        // In the live layout these three stay gone, because the listener skips them when
        // liveLayout is true.
        setVisibility(playerView, View.GONE,
                R.id.player_top_bar,
                R.id.btn_controller_back,
                R.id.btn_controller_cast);

        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            boolean show = visibility == View.VISIBLE;
            int state = show ? View.VISIBLE : View.GONE;
            // Hidden optional controls become INVISIBLE, not GONE, so the GONE check below still
            // tells a removed control from one merely hidden with the controller.
            int optionalState = show ? View.VISIBLE : View.INVISIBLE;

            setVisibility(playerView, state,
                    R.id.player_scrim,
                    R.id.btn_controller_audio,
                    R.id.seek_controller_volume,
                    R.id.btn_controller_fullscreen,
                    R.id.tv_video_title,
                    R.id.tv_video_title_center);

            if (!liveLayout) {
                setVisibility(playerView, state,
                        R.id.player_top_bar,
                        R.id.btn_controller_back,
                        R.id.btn_controller_cast);
            }

            // Optional controls follow the controller only if they haven't been removed.
            View settings = playerView.findViewById(R.id.btn_controller_settings);
            if (settings != null && settings.getVisibility() != View.GONE) {
                settings.setVisibility(optionalState);
            }
            View subtitle = playerView.findViewById(R.id.btn_controller_subtitle);
            if (subtitle != null && subtitle.getVisibility() != View.GONE) {
                subtitle.setVisibility(optionalState);
            }
            View resize = playerView.findViewById(R.id.tv_controller_resize);
            if (resize != null && resize.getVisibility() != View.GONE) {
                resize.setVisibility(optionalState);
            }
        });
    }

    private static void togglePlayPause(PlayerView playerView) {
        Player player = playerView.getPlayer();
        if (player == null) return;
        // Branches on isPlaying, so a buffering player with playWhenReady true counts as not
        // playing and gets play() again.
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
        // Refreshes the icons at once instead of waiting for a player callback.
        updatePlaybackUi(playerView, player.getPlaybackState(), player.getPlayWhenReady());
    }

    private static void toggleMute(PlayerView playerView) {
        Player player = playerView.getPlayer();
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeekBar = playerView.findViewById(R.id.seek_controller_volume);
        if (player == null) return;

        float current = player.getVolume();
        // Anything at or below 0.01 counts as muted, the same threshold updateMuteUi uses.
        if (current <= 0.01f) {
            // Example: with the slider at 40, mute stores 0.4 and unmute reads it back, so the
            // slider returns to 40. A missing, non-Float or non-positive tag falls back to full
            // volume.
            float restore = muteButton != null && muteButton.getTag() instanceof Float
                    ? (Float) muteButton.getTag()
                    : DEFAULT_RESTORE_VOLUME;
            player.setVolume(restore > 0f ? restore : DEFAULT_RESTORE_VOLUME);
        } else {
            if (muteButton != null) {
                muteButton.setTag(current);
            }
            player.setVolume(0f);
        }

        if (volumeSeekBar != null) {
            // Reads the volume back from the player, so the slider matches what the player
            // actually applied.
            volumeSeekBar.setProgress(Math.round(player.getVolume() * 100f));
        }
        updateMuteUi(playerView);
    }

    private static void updateMuteUi(PlayerView playerView) {
        Player player = playerView.getPlayer();
        ImageButton muteButton = playerView.findViewById(R.id.btn_controller_audio);
        SeekBar volumeSeekBar = playerView.findViewById(R.id.seek_controller_volume);
        if (muteButton == null) return;
        // With no player, the UI shows unmuted at full volume.
        float volume = player == null ? DEFAULT_RESTORE_VOLUME : player.getVolume();
        if (volume > 0.01f) {
            muteButton.setTag(volume);
        }
        muteButton.setImageResource(volume <= 0.01f
                ? R.drawable.ic_player_volume_off
                : R.drawable.ic_player_volume);
        muteButton.setAlpha(volume <= 0.01f ? 0.72f : 1f);

        // Skipped while the slider is pressed so the thumb doesn't jump mid-drag, and also skipped
        // when progress already matches.
        if (volumeSeekBar != null && !volumeSeekBar.isPressed()) {
            int progress = Math.round(volume * 100f);
            if (volumeSeekBar.getProgress() != progress) {
                volumeSeekBar.setProgress(progress);
            }
        }
    }

    private static void updateLiveUi(PlayerView playerView) {
        TextView liveButton = playerView.findViewById(R.id.btn_controller_live);
        if (liveButton == null || liveButton.getVisibility() != View.VISIBLE) return;
        Player player = playerView.getPlayer();
        // Selected means at the edge: true with no player, for non-live items, or when the live
        // offset is unset or at most 15,000 ms. At 20,000 ms behind, the button is unselected and
        // dimmed to 0.76 alpha.
        boolean live = player == null
                || !player.isCurrentMediaItemLive()
                || isLiveEdge(player.getCurrentLiveOffset());
        liveButton.setSelected(live);
        liveButton.setAlpha(live ? 1f : 0.76f);
    }

    /**
     * Applies one visibility to each id; ids missing from the current layout are skipped.
     */
    private static void setVisibility(PlayerView root, int visibility, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    private static boolean isLiveMode(PlayerView playerView) {
        // The tag written by applyLiveMode takes priority; before that runs, the player's own live
        // flag decides, and no player means not live.
        Object tag = playerView.getTag(R.id.btn_controller_live);
        if (tag instanceof Boolean) {
            return (Boolean) tag;
        }
        Player player = playerView.getPlayer();
        return player != null && player.isCurrentMediaItemLive();
    }

    private static void pulse(View view) {
        // Click feedback: a brief dim to 0.58 over 90 ms, then back to full over 120 ms.
        view.animate()
                .alpha(0.58f)
                .setDuration(90L)
                .withEndAction(() -> view.animate().alpha(1f).setDuration(120L).start())
                .start();
    }
}
