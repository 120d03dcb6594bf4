/*
 * Drives the sport details screen for event id 2 against the local test backend. It waits for the
 * title, taps Play Now and checks that the player section holds PremiumContentFragment, then taps
 * the panel's watch-ad unlock button. That click must start RewardUnlockSuccessActivity for a
 * result, and feeding RESULT_OK back must swap the player section to ExoPlayerFragment. The ad
 * fields in Constant are static, so they are set before the activity is built.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.truefutv.R;
import com.app.truefutv.RewardUnlockSuccessActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TestBackend;
import com.app.util.Constant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A paid sport event shows the premium panel in the player's place; a reward unlock plays the event. */
@RunWith(RobolectricTestRunner.class)
public class PremiumContentFragmentTest {

    /**
     * Upper bound in milliseconds passed to every TestBackend.idleUntil wait in this test.
     */
    private static final long WAIT_MS = 20_000;

    @BeforeClass
    public static void startBackend() {
        // Runs once for the class, before any test builds an activity that fetches from the
        // backend.
        TestBackend.start();
    }

    @Test
    public void paidEventShowsThePanelAndARewardUnlockPlaysIt() {
        Constant.adNetworkType = "1";
        Constant.appIdOrPublisherId = "stand-in-app-id";
        Constant.interstitialId = "stand-in-interstitial";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportDetailsActivity.class);
        intent.putExtra("Id", "2");
        ActivityController<SportDetailsActivity> controller = Robolectric.buildActivity(SportDetailsActivity.class, intent).setup();
        SportDetailsActivity activity = controller.get();
        // Waiting for the title means the event's data has been shown before Play Now is pressed.
        assertTrue(TestBackend.idleUntil(() -> "City Open Final".contentEquals(
                ((TextView) activity.findViewById(R.id.textTitle)).getText()), WAIT_MS));

        activity.findViewById(R.id.btnPlayNow).performClick();
        // Idling the main looper lets the fragment transaction from the click run before the
        // container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        assertTrue(panel instanceof PremiumContentFragment);

        View unlock = panel.requireView().findViewById(R.id.btn_watch_ad_unlock);
        // The button is clicked only once it is both visible and enabled.
        assertTrue(TestBackend.idleUntil(() -> unlock.getVisibility() == View.VISIBLE && unlock.isEnabled(), WAIT_MS));
        unlock.performClick();
        // peek leaves the started intent queued, so the next line can still take it with
        // getNextStartedActivityForResult.
        assertTrue(TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, WAIT_MS));

        ShadowActivity.IntentForResult success = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RewardUnlockSuccessActivity.class.getName(), success.intent.getComponent().getClassName());
        // Delivering RESULT_OK back to the activity is the step that must replace the panel with
        // the player, and the looper is idled so that the replacement commits.
        shadowOf(activity).receiveResult(success.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.playerSection) instanceof ExoPlayerFragment);
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }
}
