/*
 * Checks that the plan promo dialog, shown by the main screen to a signed-in user when the promo
 * is enabled, fills its title and default badge, and that its action button opens the plans screen
 * and closes the dialog. Login and promo settings are saved on the application before the main
 * screen is built, since that screen shows the promo as it starts.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.PlanActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanPromoDialogFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void promoActionTakesASignedInUserToThePlans() {
        MyApplication app = MyApplication.getInstance();
        // Signing the user in first makes the action lead to the plans screen.
        app.saveIsLogin(true);
        // The promo is enabled with the title that the panel below must show.
        app.savePlanPromoConfig(true, "", "Watch everything", "", "See plans", "", 24);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Idling runs the main screen's queued work, including showing the dialog, before it is
        // looked up by TAG.
        shadowOf(Looper.getMainLooper()).idle();
        PlanPromoDialogFragment promo = (PlanPromoDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(PlanPromoDialogFragment.TAG);
        View panel = promo.requireView();
        assertEquals("Watch everything", ((TextView) panel.findViewById(R.id.tvPromoTitle)).getText().toString());
        assertEquals(main.getString(R.string.plan_promo_badge_default),
                ((TextView) panel.findViewById(R.id.tvPromoBadge)).getText().toString());

        // The action button is found on the dialog's own view, which requireView returns once the
        // dialog is shown.
        panel.findViewById(R.id.btnPromoAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanActivity.class.getName(), next.getComponent().getClassName());
        // After the action the dialog is no longer in the fragment manager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PlanPromoDialogFragment.TAG));
    }
}
