/*
 * Checks the premium gate on a paid movie: play opens the gate instead of the player, a reward ad
 * unlock shows the success screen and then plays, and an unlock whose stored end has passed brings
 * the gate back. openAndPlay opens a details screen, waits for it to load and presses play,
 * recording each controller so destroyScreens can tear them down after the test. gate and playing
 * read the fragment manager to tell which of the two the screen holds. The static ad fields of
 * Constant are set again before every test, because they are shared across tests.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.RewardUnlockSuccessActivity;
import com.app.truefutv.TestBackend;
import com.app.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumContentDialogFragmentTest {

    /**
     * Movie 2 is the paid title used by every test here.
     */
    private static final String PAID_MOVIE = "2";
    /**
     * Longest wait, in milliseconds, for the details or the reward settings to arrive.
     */
    private static final long WAIT_MS = 20_000;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void adNetworkAsTheSplashStoresIt() {
        // The stand-in's app details name network "1" and these units; the splash keeps them here.
        Constant.adNetworkType = "1";
        Constant.appIdOrPublisherId = "stand-in-app-id";
        Constant.interstitialId = "stand-in-interstitial";
    }

    /** Each test's details screens, destroyed after it, so that no player outlives its test and is released in the next. */
    private static final List<ActivityController<MovieDetailsActivity>> SCREENS = new ArrayList<>();

    @After
    public void destroyScreens() {
        // Each screen is paused and stopped before it is destroyed, the order a real shutdown
        // follows.
        SCREENS.forEach(screen -> screen.pause().stop().destroy());
        // Clearing keeps the next test from tearing down screens that are already destroyed.
        SCREENS.clear();
    }

    private static MovieDetailsActivity openAndPlay(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", id);
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        // Recorded before any assertion, so a screen whose wait fails is still torn down after the
        // test.
        SCREENS.add(controller);
        MovieDetailsActivity activity = controller.get();
        // Both the visible layout and the hidden progress bar are required, so play is pressed
        // only after loading has finished.
        assertTrue("details never arrived", TestBackend.idleUntil(
                () -> activity.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE
                        && activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE, WAIT_MS));
        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PremiumContentDialogFragment gate(MovieDetailsActivity activity) {
        // The gate is found by its tag; null means it is not showing.
        return (PremiumContentDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PremiumContentDialog");
    }

    private static boolean playing(MovieDetailsActivity activity) {
        // The player section holds the player fragment only once playback has started.
        return activity.getSupportFragmentManager().findFragmentById(R.id.playerSection) instanceof ExoPlayerFragment;
    }

    @Test
    public void paidMovieOpensThePremiumGate() {
        MovieDetailsActivity activity = openAndPlay(PAID_MOVIE);
        assertNotNull(gate(activity));
        assertFalse(playing(activity));
    }

    @Test
    public void rewardAdsUnlockTheMovieShowTheSuccessScreenAndPlay() {
        MovieDetailsActivity activity = openAndPlay(PAID_MOVIE);
        View panel = gate(activity).requireView();
        // The reward path opens once the gate has read the stand-in's reward settings.
        assertTrue(TestBackend.idleUntil(
                () -> panel.findViewById(R.id.btn_open_reward_options).getVisibility() == View.VISIBLE, WAIT_MS));
        panel.findViewById(R.id.btn_open_reward_options).performClick();
        // The reward options button reveals the watch-ad button, which is then clicked.
        panel.findViewById(R.id.btn_watch_ad_unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The success screen is started for a result, which is read back here and later delivered
        // to the details screen.
        ShadowActivity.IntentForResult success = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RewardUnlockSuccessActivity.class.getName(), success.intent.getComponent().getClassName());
        // The unlock lasts 2 hours, and the same 2 fills the success message checked below.
        assertEquals(2, success.intent.getIntExtra("unlock_hours", 0));
        // The unlock is stored by id and type, here movie 2 under Movies.
        assertTrue(MyApplication.getInstance().isContentRewardUnlocked(PAID_MOVIE, "Movies"));

        RewardUnlockSuccessActivity screen = Robolectric.buildActivity(RewardUnlockSuccessActivity.class, success.intent)
                .setup().get();
        assertEquals(screen.getString(R.string.reward_unlock_success_message, 2),
                ((TextView) screen.findViewById(R.id.tv_unlock_message)).getText().toString());
        screen.findViewById(R.id.btn_continue_watch).performClick();
        // Continue finishes the success screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Handing that result back to the details screen is what makes it close the gate and start
        // the player.
        shadowOf(activity).receiveResult(success.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(activity));
        assertNull(gate(activity));
    }

    @Test
    public void unlockEndsWhenItsTimeIsPast() {
        MyApplication app = MyApplication.getInstance();
        // A 2-hour unlock is stored before the screen opens, so play goes straight to the player.
        app.setContentRewardUnlocked(PAID_MOVIE, "Movies", 2);
        MovieDetailsActivity unlocked = openAndPlay(PAID_MOVIE);
        assertTrue(playing(unlocked));
        assertNull(gate(unlocked));

        // The stored end of the unlock is now behind us.
        SharedPreferences preferences = app.getSharedPreferences(app.prefName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Every reward expiry key is moved one second into the past, whatever content it belongs
        // to.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("pref_reward_expiry_")) {
                editor.putLong(key, System.currentTimeMillis() - 1000L);
            }
        }
        // commit writes synchronously, so the screen opened next reads the changed end times.
        editor.commit();

        // A second screen for the same movie now finds the unlock expired and shows the gate.
        MovieDetailsActivity expired = openAndPlay(PAID_MOVIE);
        assertNotNull(gate(expired));
        assertFalse(playing(expired));
        // The unlock check itself also reports the movie as locked.
        assertFalse(app.isContentRewardUnlocked(PAID_MOVIE, "Movies"));
    }
}
