/*
 * Drives the plan list and the Pix checkout against TestBackend with its own billing. openPlans
 * waits until three plan rows are built; choosePlan clicks the first row, picks a gateway by its
 * title in the dialog list, and returns the intent of the activity that choice started.
 * PaidPlanTest reuses both helpers. The tests check that a Pix payment shows its code and stays
 * pending after a recheck, and that a refused coupon is shown with the server's text and is not
 * passed to checkout.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    static PlanActivity openPlans() {
        PlanActivity plans = Robolectric.buildActivity(PlanActivity.class).setup().get();
        LinearLayout list = plans.findViewById(R.id.lytPlanList);
        // Exactly three rows count as loaded; any other count fails with "no plans" after
        // Accounts.WAIT_MS.
        assertTrue("no plans", TestBackend.idleUntil(() -> list.getChildCount() == 3, Accounts.WAIT_MS));
        return plans;
    }

    /** Picks the first plan and the named gateway; returns the payment screen's intent. */
    static Intent choosePlan(PlanActivity plans, String gatewayTitle) {
        ((LinearLayout) plans.findViewById(R.id.lytPlanList)).getChildAt(0).performClick();
        // Clicking a plan opens an AlertDialog whose list holds the gateway titles.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Compares each item's String.valueOf with the title; if none matches, nothing is
            // clicked and the intent returned below may be null.
            if (gatewayTitle.equals(String.valueOf(options.getAdapter().getItem(i)))) {
                options.performItemClick(null, i, i);
            }
        }
        // Consumes the started intent, so a later read returns the next one, if any.
        return shadowOf(plans).getNextStartedActivity();
    }

    @Test
    public void planListOpensAPixPaymentThatShowsItsCodeAndStaysUnpaid() {
        Accounts.createVerifiedAccount("Plano Pix", Accounts.newEmail("plan"), Accounts.newPhone(), "segredo1");
        Intent payment = choosePlan(openPlans(), "PixGo");
        assertEquals(PagHiperActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("1", payment.getStringExtra("planId"));
        // The first plan has id "1", and choosing "PixGo" sets checkout_provider to "pixgo".
        assertEquals("pixgo", payment.getStringExtra("checkout_provider"));

        PagHiperActivity checkout = Robolectric.buildActivity(PagHiperActivity.class, payment).setup().get();
        TextView status = checkout.findViewById(R.id.pixNativeStatus);
        assertTrue(TestBackend.idleUntil(
                () -> status.getText().toString().startsWith("Pagamento pendente"), Accounts.WAIT_MS));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.pixNativeContainer).getVisibility());
        assertTrue(((TextView) checkout.findViewById(R.id.pixNativeCodeValue)).getText().toString().startsWith("000201"));

        // Asking again after "I have paid": the stand-in's billing still answers unpaid.
        status.setText("");
        checkout.findViewById(R.id.pixNativeCheckButton).performClick();
        assertTrue(TestBackend.idleUntil(
                () -> status.getText().toString().startsWith("Pagamento pendente"), Accounts.WAIT_MS));
        assertFalse(checkout.isFinishing());
        assertNull(shadowOf(checkout).getNextStartedActivity());
        // A pending payment starts no further screen and gives no active plan.
        assertFalse(MyApplication.getInstance().hasActivePlan());
    }

    @Test
    public void couponIsRefusedWithTheServersMessage() {
        Accounts.createVerifiedAccount("Cupom", Accounts.newEmail("coupon"), Accounts.newPhone(), "segredo1");
        PlanActivity plans = openPlans();
        Accounts.type(plans, R.id.etCouponCode, "DESCONTO50");
        plans.findViewById(R.id.btnApplyCoupon).performClick();
        TextView couponStatus = plans.findViewById(R.id.tvCouponStatus);
        assertTrue(TestBackend.idleUntil(() -> couponStatus.getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        assertEquals("Invalid or expired coupon code.", couponStatus.getText().toString());
        // The same server message is also shown as a toast.
        assertEquals("Invalid or expired coupon code.", ShadowToast.getTextOfLatestToast());

        // The refused coupon does not travel to the checkout.
        Intent payment = choosePlan(plans, "PagHiper (Pix)");
        // The refused coupon reaches checkout as an empty string, not as the typed code.
        assertEquals("", payment.getStringExtra("couponCode"));
    }
}
