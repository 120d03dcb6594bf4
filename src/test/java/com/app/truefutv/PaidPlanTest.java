/*
 * Runs the paid purchase path by swapping the backend's billing for PaidBilling before each test,
 * and after each one clears that billing and resets the backend clock to system UTC, since the
 * backend serves every test. buyPlan creates an account and reuses PlanActivityTest's helpers to
 * reach the PixGo checkout, which finishes once the payment reads as paid. One test then plays a
 * paid movie without the premium dialog. The other moves the backend clock 31 days ahead so that
 * the next start finds no server plan and MainActivity opens the membership-expired notice.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.fragment.ExoPlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Clock;
import java.time.Duration;

import stub.server.Billing;
import stub.server.Payments;

/**
 * The paid path, which only a test may open: the stand-in's billing is switched to paid here.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPlanTest {

    /** A billing under which every payment has been paid. */
    static final class PaidBilling implements Billing {
        /**
         * Answers paid for any payment, so every status check during checkout succeeds at once.
         */
        @Override
        public boolean isPaid(Payments.Payment payment) {
            return true;
        }
    }

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void payEverything() {
        // Set before each test so that buyPlan's checkout is already paid when it asks.
        TestBackend.server().setBilling(new PaidBilling());
    }

    @After
    public void backToTheStandInsBilling() {
        // The billing and clock are reset after every test because the backend outlives the test
        // and would keep paying or keep the shifted time otherwise.
        TestBackend.server().setBilling(null);
        TestBackend.server().setClock(Clock.systemUTC());
    }

    /** A new user buys the first plan with PixGo; returns the screen shown after the payment. */
    private static Intent buyPlan() {
        Accounts.createVerifiedAccount("Assinante", Accounts.newEmail("paid"), Accounts.newPhone(), "segredo1");
        Intent payment = PlanActivityTest.choosePlan(PlanActivityTest.openPlans(), "PixGo");
        PagHiperActivity checkout = Robolectric.buildActivity(PagHiperActivity.class, payment).setup().get();
        Intent next = Accounts.nextStarted(checkout);
        // With the payment paid, the checkout starts the next screen and finishes itself.
        assertTrue(checkout.isFinishing());
        return next;
    }

    private static ActivityController<MovieDetailsActivity> openAndPlay(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", id);
        ActivityController<MovieDetailsActivity> controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        MovieDetailsActivity activity = controller.get();
        // Play is pressed only once the details show and the progress bar is gone, so the click
        // acts on loaded details.
        assertTrue(TestBackend.idleUntil(
                () -> activity.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE
                        && activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE, Accounts.WAIT_MS));
        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void paidPaymentGivesAPlanThatPlaysAPaidMovieWithoutTheGate() {
        Intent dashboard = buyPlan();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The dashboard is started with isPurchased set to true.
        assertTrue(dashboard.getBooleanExtra("isPurchased", false));
        assertTrue(MyApplication.getInstance().hasActivePlan());

        ActivityController<MovieDetailsActivity> controller = openAndPlay("2");
        MovieDetailsActivity movie = controller.get();
        assertTrue(movie.getSupportFragmentManager().findFragmentById(R.id.playerSection) instanceof ExoPlayerFragment);
        // With an active plan, no "PremiumContentDialog" is added in front of the player.
        assertNull(movie.getSupportFragmentManager().findFragmentByTag("PremiumContentDialog"));
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }

    @Test
    public void planLapseShowsTheMembershipExpiredNotice() {
        buyPlan();
        MyApplication app = MyApplication.getInstance();
        // Thirty-one days ahead of real time, so the bought plan has lapsed for the backend.
        TestBackend.server().setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(31)));

        // The next start reads the plan status again; the licence is still refused.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits until the splash's plan check has cleared the server plan.
        assertTrue(TestBackend.idleUntil(() -> !app.hasServerPlan(), Accounts.WAIT_MS));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(AccessNoticeActivity.class.getName(), notice.getComponent().getClassName());
        // Launching MainActivity with a lapsed plan starts the notice of type
        // "membership_expired".
        assertEquals("membership_expired", notice.getStringExtra("notice_type"));

        AccessNoticeActivity screen = Robolectric.buildActivity(AccessNoticeActivity.class, notice).setup().get();
        assertEquals(screen.getString(R.string.access_notice_badge_expired),
                ((TextView) screen.findViewById(R.id.tvNoticeBadge)).getText().toString());
        assertEquals(app.getMembershipExpiredTitle(), ((TextView) screen.findViewById(R.id.tvNoticeTitle)).getText().toString());
        // The notice screen stays open until its button is pressed.
        assertFalse(screen.isFinishing());
        // Renewing goes to the plan list.
        screen.findViewById(R.id.btnNoticeContinue).performClick();
        assertEquals(PlanActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
