package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.media3.ui.PlayerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrailerExoPlayerActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void trailerActionPlaysTheTrailer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", "1");
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        // The parent layout turns visible once the movie reply has been handled, so the looper
        // runs until then before the trailer action is tapped.
        assertTrue(TestBackend.idleUntil(() -> details.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        details.findViewById(R.id.actionTrailer).performClick();
        Intent trailer = shadowOf(details).getNextStartedActivity();
        assertEquals(TrailerExoPlayerActivity.class.getName(), trailer.getComponent().getClassName());

        TrailerExoPlayerActivity activity = Robolectric.buildActivity(TrailerExoPlayerActivity.class, trailer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerView playerView = activity.findViewById(R.id.exoPlayerView);
        assertEquals(trailer.getStringExtra("streamUrl"),
                playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(TestBackend.start() + "media/clip.mp4", trailer.getStringExtra("streamUrl"));

        // The trailer's controller holds only what its code sets up: no cast, settings, subtitle,
        // fullscreen or info button.
        for (int id : new int[] {R.id.btn_controller_cast, R.id.btn_controller_settings, R.id.btn_controller_subtitle,
                R.id.btn_controller_fullscreen, R.id.btn_controller_info}) {
            assertNull(playerView.findViewById(id));
        }
        // isShown needs the view and every ancestor visible, so the play/pause button must be
        // really on screen, not only in the layout.
        assertTrue(playerView.findViewById(R.id.exo_play_pause).isShown());
    }
}
