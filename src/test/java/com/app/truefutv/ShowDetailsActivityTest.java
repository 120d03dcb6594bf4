package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fragment.ExoPlayerFragment;
import com.app.item.ItemPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsActivityTest {

    /**
     * Base URL returned by TestBackend.start; expected URIs are built by appending a path to it,
     * so it is used exactly as returned, trailing separator included.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startBackend() {
        baseUrl = TestBackend.start();
    }

    /**
     * Forces a measure and layout pass so the RecyclerView binds holders for the rows that fit.
     * The width is exactly 1080 and the height at most 4000. findViewHolderForAdapterPosition
     * gives null for a row with no bound holder, which would throw a NullPointerException on the
     * next call.
     */
    private static String textOf(RecyclerView list, int position, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void seriesShowsSeasonsAndPlaysEpisodeTwoOfSeasonTwo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailsActivity.class);
        intent.putExtra("Id", "1");
        ActivityController<ShowDetailsActivity> controller = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup();
        ShowDetailsActivity activity = controller.get();
        RecyclerView seasons = activity.findViewById(R.id.rv_season);
        RecyclerView episodes = activity.findViewById(R.id.rv_episode);
        // The episode list fills from an asynchronous reply, so the main looper runs until the
        // list holds two rows or 20 seconds pass.
        assertTrue(TestBackend.idleUntil(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 2, 20_000));
        assertEquals(2, seasons.getAdapter().getItemCount());
        assertEquals("Season 2", textOf(seasons, 1, R.id.textSeason));
        assertEquals("E1 · First Call", textOf(episodes, 0, R.id.textEpisodeTitle));

        // Picking the second season asks for its episodes. The wait also checks the second row's
        // title, because the row count is already 2 from the first season and would pass before
        // the new reply lands.
        seasons.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(TestBackend.idleUntil(() -> episodes.getAdapter().getItemCount() == 2
                && textOf(episodes, 1, R.id.textEpisodeTitle).equals("E2 · Dead Air"), 20_000));
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the work the click posted to the main looper before the fragment manager is read.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        assertTrue(fragment instanceof ExoPlayerFragment);
        ItemPlayer itemPlayer = fragment.requireArguments().getParcelable("playerData");
        assertEquals("show_ep_104", itemPlayer.getPlaybackKey());
        assertEquals(Arrays.asList("ENGLISH", "PORTUGUESE"), itemPlayer.resolveAvailableLanguages());
        Player player = ((PlayerView) fragment.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
        assertEquals(baseUrl + "media/clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }
}
