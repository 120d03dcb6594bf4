/*
 * Drives the player fragment inside a movie details screen against the local test backend and
 * checks which media URI and subtitle the player holds after each control is used. Each test opens
 * a details screen, waits for its content, presses play, then finds the fragment in the player
 * section. The choose helper walks the settings sheet and its choice list through the latest shown
 * dialog. The backend's base URL, captured once per class, prefixes every expected source, and
 * each test destroys its own activity at the end.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;

import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerFragmentTest {

    /**
     * Set by startBackend before any test runs; each expected media URI is this value followed by
     * a path.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startBackend() {
        baseUrl = TestBackend.start();
    }

    private static MediaItem currentItem(PlayerView playerView) {
        // Running the main looper's queued tasks first means work that a click posted to the main
        // thread is done before the current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return playerView.getPlayer().getCurrentMediaItem();
    }

    /** Opens the settings sheet, then the row's choices, and picks the one with the label. */
    private static void choose(PlayerView playerView, int rowId, String label) {
        playerView.findViewById(R.id.btn_controller_settings).performClick();
        // The settings sheet is taken as the most recent dialog, so this lookup must follow the
        // click that opens it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(rowId).performClick();
        // Idling lets the row's click show its choice sheet, which the lookup below again reads as
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // With a null label the helper stops after opening the row and picks nothing.
        if (label == null) {
            return;
        }
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.choice_container);
        for (int i = 0; i < choices.getChildCount(); i++) {
            View choice = choices.getChildAt(i);
            // contentEquals compares against whatever CharSequence the label view holds; the first
            // child whose label matches is clicked and the search ends.
            if (label.contentEquals(((TextView) choice.findViewById(R.id.tv_choice_label)).getText())) {
                choice.performClick();
                return;
            }
        }
        // Reached only when no child's label matches, failing the test with the label that was
        // asked for.
        throw new AssertionError("no choice " + label);
    }

    @Test
    public void theSubtitleButtonAndTheQualityChoiceSwitchTheSource() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", "3");
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        MovieDetailsActivity activity = controller.get();
        // The details layout turns visible once the details have loaded; the test gives up after
        // 20 000 ms.
        assertTrue(TestBackend.idleUntil(() -> activity.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE, 20_000));
        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player fragment sits in playerSection only after the play click and the idle above,
        // so the cast depends on that order.
        ExoPlayerFragment fragment = (ExoPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        PlayerView playerView = fragment.requireView().findViewById(R.id.exoPlayerView);
        assertEquals(baseUrl + "media/clip.mp4", currentItem(playerView).localConfiguration.uri.toString());
        // Before any choice the source is the MP4 with no subtitle attached.
        assertTrue(currentItem(playerView).localConfiguration.subtitleConfigurations.isEmpty());

        // both buttons are in the controller's bottom row, shown while the controller is
        playerView.showController();
        View settings = playerView.findViewById(R.id.btn_controller_settings);
        View subtitle = playerView.findViewById(R.id.btn_controller_subtitle);
        // Requiring isShown and a height above zero proves both buttons are laid out and visible,
        // not merely present in the view tree.
        assertTrue(settings.isShown() && settings.getHeight() > 0 && subtitle.isShown() && subtitle.getHeight() > 0);

        subtitle.performClick();
        // The subtitle button keeps the same video and adds the English VTT as the first subtitle
        // configuration.
        MediaItem withSubtitle = currentItem(playerView);
        assertEquals(baseUrl + "media/clip.mp4", withSubtitle.localConfiguration.uri.toString());
        assertEquals(baseUrl + "media/subtitle_en.vtt",
                withSubtitle.localConfiguration.subtitleConfigurations.get(0).uri.toString());

        choose(playerView, R.id.row_setting_quality, "FHD");
        MediaItem fullHd = currentItem(playerView);
        // Choosing FHD moves to the HLS playlist while the subtitle added before is carried onto
        // the new item.
        assertEquals(baseUrl + "media/hls/clip.m3u8", fullHd.localConfiguration.uri.toString());
        assertEquals(baseUrl + "media/subtitle_en.vtt", fullHd.localConfiguration.subtitleConfigurations.get(0).uri.toString());
        // Destroyed here, so that no player outlives its test and is released in the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void audioLanguageChoiceSwitchesTheSource() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", "1");
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        MovieDetailsActivity activity = controller.get();
        assertTrue(TestBackend.idleUntil(() -> activity.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE, 20_000));
        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExoPlayerFragment fragment = (ExoPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        PlayerView playerView = fragment.requireView().findViewById(R.id.exoPlayerView);
        // the stand-in's two audio languages of The Quiet Harbor, each on its own clip
        assertEquals(baseUrl + "media/clip.mp4", currentItem(playerView).localConfiguration.uri.toString());
        // Each audio language has its own URL: PORTUGUESE switches to the HLS playlist and ENGLISH
        // brings back the MP4.
        choose(playerView, R.id.row_setting_audio, "PORTUGUESE");
        assertEquals(baseUrl + "media/hls/clip.m3u8", currentItem(playerView).localConfiguration.uri.toString());
        choose(playerView, R.id.row_setting_audio, "ENGLISH");
        assertEquals(baseUrl + "media/clip.mp4", currentItem(playerView).localConfiguration.uri.toString());
        // Same teardown as the first test, so this test's player is released before the next test
        // starts.
        controller.pause().stop().destroy();
    }
}
