/*
 * Opens MovieDetailsActivity with an "Id" extra against TestBackend, waits until either the
 * details or the not-found layout shows, then presses Play and checks the Media3 player of the
 * ExoPlayerFragment that takes the player section. runUntil moves the main looper and the wall
 * clock forward together, so the player's loading, which runs off the main thread, gets real time.
 * The resume test saves a position, polls the backend's home data until the movie is listed as
 * recently watched, filters the home screen to that row, and then reopens the movie and compares
 * positions. Every test that creates a player destroys its controller before ending.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fragment.ExoPlayerFragment;
import com.app.util.Constant;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailsActivityTest {

    /**
     * The base URL returned by TestBackend.start; the expected media URI is built from it.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startBackend() {
        baseUrl = TestBackend.start();
    }

    private static ActivityController<MovieDetailsActivity> open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", id);
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        MovieDetailsActivity activity = controller.get();
        // Either layout becoming visible means loading ended: a known id shows lytParent, an
        // unknown one shows lyt_not_found.
        assertTrue("no details", TestBackend.idleUntil(
                () -> activity.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE
                        || activity.findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        return controller;
    }

    /** Presses Play and returns the player of the fragment that took the player section. */
    private static Player play(MovieDetailsActivity activity) {
        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing Play puts an ExoPlayerFragment into R.id.playerSection; the cast keeps the
        // failure clear if another fragment lands there.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        assertTrue(fragment instanceof ExoPlayerFragment);
        return ((PlayerView) fragment.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
    }

    /**
     * Runs the main looper with its clock moving about as fast as real time, so the player's load
     * timeouts keep their real length while the clip arrives from the stand-in.
     */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is three times Accounts.WAIT_MS, which gives player loading more time than
        // the other waits get.
        long deadline = System.currentTimeMillis() + 3 * Accounts.WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Moves the looper's clock 20 ms and runs the tasks due; the real 20 ms sleep below
            // keeps that clock in step with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void movieShowsTheStandInsDetails() {
        // Id "3" is the backend entry titled "Midnight Orbit", with three actors and one related
        // title.
        MovieDetailsActivity activity = open("3").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytParent).getVisibility());
        // The stand-in's titles carry no logo: the title shows as text.
        assertEquals("Midnight Orbit", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imageTitleLogo).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.textSynopsis)).getText().toString()
                .startsWith("Two engineers on a failing station"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_actor)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_related)).getAdapter().getItemCount());
    }

    @Test
    public void playLoadsTheStandInsClipFullScreen() throws Exception {
        ActivityController<MovieDetailsActivity> controller = open("3");
        MovieDetailsActivity activity = controller.get();
        Player player = play(activity);
        // The media item's URI is the backend base URL followed by media/clip.mp4.
        assertEquals(baseUrl + "media/clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Bytes of the clip came from the stand-in once the player knows its length.
        boolean loaded = runUntil(() -> player.getDuration() > 0);
        // The message carries the playback state and error so a timeout shows why loading stopped.
        assertTrue("player state " + player.getPlaybackState() + ", error " + player.getPlayerError(), loaded);
        // Playback goes full screen, which hides the details scroll view.
        assertEquals(View.GONE, activity.findViewById(R.id.nestedScrollView).getVisibility());
        // No cast device here: the cast button stays hidden and the clip plays on this device.
        View castButton = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection)
                .requireView().findViewById(R.id.btn_controller_cast);
        // Either outcome passes: the button may be absent from the layout or present but not
        // shown.
        assertTrue(castButton == null || !castButton.isShown());
        // Back leaves full screen and brings the details scroll view back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nestedScrollView).getVisibility());
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingAndComingBackResumesAndHomeListsItAsRecent() throws Exception {
        // A new verified account; the user id that MyApplication holds afterwards is what the home
        // request below sends.
        Accounts.createVerifiedAccount("Resume Viewer", Accounts.newEmail("resume"), Accounts.newPhone(), "segredo9");
        ActivityController<MovieDetailsActivity> first = open("1");
        Player player = play(first.get());
        assertTrue(runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getDuration() > 0));
        player.pause();
        player.seekTo(player.getDuration() / 2);
        // Waits until the position is exactly half the duration, so the saved value is the seek
        // target.
        assertTrue(runUntil(() -> player.getCurrentPosition() == player.getDuration() / 2));
        long saved = player.getCurrentPosition();
        // Leaving the screen; the recently watched list is polled below because it may fill only
        // after the screen is gone.
        first.pause().stop().destroy();

        JsonObject user = new JsonObject();
        user.addProperty("user_id", MyApplication.getInstance().getUserId_2());
        JSONArray recent = new JSONArray();
        long deadline = System.currentTimeMillis() + Accounts.WAIT_MS;
        // Posts to HOME_URL each round after idling, until the list is non-empty or
        // Accounts.WAIT_MS passes; a missing "recently_watched" key counts as empty.
        while (recent.length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject home = Accounts.post(Constant.HOME_URL, user);
            recent = home.optJSONArray("recently_watched") == null ? new JSONArray() : home.getJSONArray("recently_watched");
        }
        assertEquals(1, recent.length());
        // Exactly one recent entry, and it is video "1", the one just watched.
        assertEquals("1", recent.getJSONObject(0).getString("video_id"));

        // The start saves the home's filter pills; "Continue watching" leaves the recently-watched row alone.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits until the splash has saved the "home" submenu items, which make up the filter
        // pills.
        assertTrue(TestBackend.idleUntil(() -> !MyApplication.getInstance().getCatalogSubmenuItems("home").isEmpty(), Accounts.WAIT_MS));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView rvHome = main.findViewById(R.id.rv_home);
        // More than one row means the unfiltered home has loaded.
        assertTrue(TestBackend.idleUntil(() -> rvHome.getAdapter() != null && rvHome.getAdapter().getItemCount() > 1, Accounts.WAIT_MS));
        // The third child of llCategoryFilter is taken as "Continue watching"; the text check
        // below catches a change in pill order.
        TextView continueWatching = (TextView) ((ViewGroup) main.findViewById(R.id.llCategoryFilter)).getChildAt(2);
        assertEquals("Continue watching", continueWatching.getText().toString());
        continueWatching.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the filter only one row is left, titled with R.string.home_recently_watched.
        assertEquals(1, rvHome.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.home_recently_watched),
                ((TextView) rvHome.getChildAt(0).findViewById(R.id.tvHomeTitle)).getText().toString());

        ActivityController<MovieDetailsActivity> controller = open("1");
        Player again = play(controller.get());
        assertTrue(runUntil(() -> again.getPlaybackState() == Player.STATE_READY && again.getDuration() > 0));
        // Resumed within 1500 ms of the saved position in either direction.
        assertTrue("resumed at " + again.getCurrentPosition(), Math.abs(again.getCurrentPosition() - saved) < 1500);
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongIdShowsNotFound() {
        // Id "999" has no backend entry, so the not-found layout shows in place of the details.
        MovieDetailsActivity activity = open("999").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_not_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lytParent).getVisibility());
    }
}
