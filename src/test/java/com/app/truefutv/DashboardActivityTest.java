/*
 * Signs up a verified account and opens the dashboard. Once the plan reply arrives, it checks that
 * the screen says there is no plan and shows the account's email.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void newAccountHasNoActivePlan() {
        String email = Accounts.newEmail("dashboard");
        Accounts.createVerifiedAccount("Pessoa Painel", email, Accounts.newPhone(), "segredo7");

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView plan = activity.findViewById(R.id.text_dashboard_plan);

        // The plan text starts empty and is filled by the asynchronous reply, so non-empty text is
        // the load signal. The wait is capped at Accounts.WAIT_MS.
        assertTrue(TestBackend.idleUntil(() -> plan.getText().length() > 0, Accounts.WAIT_MS));
        assertEquals(activity.getString(R.string.dashboard_no_plan), plan.getText().toString());
        assertEquals(email, ((TextView) activity.findViewById(R.id.text_dashboard_email)).getText().toString());
    }
}
