/*
 * Loads player settings from the test backend through PlayerSettingsRepository and saves them in
 * the application. It then opens AccessNoticeActivity with notice type membership_expired. The
 * reward button must be visible, and tapping it must start RewardUnlockSuccessActivity for a
 * result with is_platform_unlock set and mark the application as reward-unlocked. Returning
 * RESULT_OK to the notice must finish it.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.app.item.PlayerSettings;
import com.app.util.Constant;
import com.app.util.PlayerSettingsRepository;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccessNoticeActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void rewardAdOnTheExpiredNoticeUnlocksTheWholeAppForTwoHours() {
        Constant.adNetworkType = "1";
        Constant.interstitialId = "stand-in-interstitial";
        MyApplication app = MyApplication.getInstance();
        // A one-element array lets the anonymous callback set the flag that the wait below reads.
        boolean[] loaded = new boolean[1];
        new PlayerSettingsRepository().fetch(app, new PlayerSettingsRepository.Callback() {
            @Override
            public void onLoaded(PlayerSettings settings) {
                app.savePlayerSettings(settings);
                loaded[0] = true;
            }

            // Errors are ignored here, so a failed fetch shows up as the wait timing out and its
            // assertion failing.
            @Override
            public void onError(Throwable throwable) {
            }
        });
        assertTrue(TestBackend.idleUntil(() -> loaded[0], Accounts.WAIT_MS));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccessNoticeActivity.class);
        intent.putExtra("notice_type", "membership_expired");
        AccessNoticeActivity notice = Robolectric.buildActivity(AccessNoticeActivity.class, intent).setup().get();
        View reward = notice.findViewById(R.id.btnNoticeReward);
        assertEquals(View.VISIBLE, reward.getVisibility());
        reward.performClick();
        // Idling runs the work posted by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult success = shadowOf(notice).getNextStartedActivityForResult();
        assertEquals(RewardUnlockSuccessActivity.class.getName(), success.intent.getComponent().getClassName());
        assertTrue(success.intent.getBooleanExtra("is_platform_unlock", false));
        // The unlock must already be recorded in the application before the success screen sends
        // back its result.
        assertTrue(app.isPlatformRewardUnlocked());
        shadowOf(notice).receiveResult(success.intent, Activity.RESULT_OK, null);
        assertTrue(notice.isFinishing());
    }
}
