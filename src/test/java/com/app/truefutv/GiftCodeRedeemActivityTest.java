/*
 * Signs up an account and opens the gift-code screen for a plan. It enters a code the backend
 * rejects and checks that the server's message appears as a toast while the verified-code section
 * stays hidden. Pressing activate afterwards only brings the verify-first prompt and leaves the
 * app without an active plan.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftCodeRedeemActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void giftCodeIsRefusedWithTheServersMessage() {
        Accounts.createVerifiedAccount("Presente", Accounts.newEmail("gift"), Accounts.newPhone(), "segredo1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftCodeRedeemActivity.class);
        intent.putExtra("planId", "1");
        intent.putExtra("planName", "Monthly");
        intent.putExtra("planPrice", "19.90");
        intent.putExtra("planDuration", "30");
        intent.putExtra("planCurrency", "BRL");
        GiftCodeRedeemActivity activity = Robolectric.buildActivity(GiftCodeRedeemActivity.class, intent).setup().get();

        Accounts.type(activity, R.id.etGiftCode, "PRESENTE-2024");
        activity.findViewById(R.id.btnVerifyCode).performClick();
        assertTrue(TestBackend.idleUntil(
                () -> "Invalid or expired gift code.".equals(ShadowToast.getTextOfLatestToast()), Accounts.WAIT_MS));
        assertEquals(View.GONE, activity.findViewById(R.id.lytGiftVerifiedInfo).getVisibility());

        // Without a verified code the plan is not activated.
        activity.findViewById(R.id.btnActivateGift).performClick();
        // Read straight after the click with no idling, so this toast comes from the click handler
        // itself.
        assertEquals(activity.getString(R.string.gift_verify_first), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getInstance().hasActivePlan());
    }
}
