package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Uses the package's own launch intent, so the first test also proves the launcher entry
     * points at the splash screen.
     */
    private static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Returns the title of the latest dialog only while it is showing, else an empty string. The
     * empty string also covers a dialog without an AppCompat title view, so callers compare with
     * equals and need no null checks.
     */
    private static String showingDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void launcherEndsInTheInvalidLicenceDialog() {
        Intent launcher = launcherIntent();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        String invalidLicence = splash.getString(R.string.invalid_license);

        // The licence answer comes from the network, so the looper runs until the refusal dialog's
        // title shows, for up to 15 seconds.
        assertTrue(TestBackend.idleUntil(() -> invalidLicence.equals(showingDialogTitle()), 15_000));
        // The refusal blocks every route on: nothing else opens, even once the splash's timers are due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.welcomeContent).getVisibility());
    }

    @Test
    public void welcomeButtonsOpenTheAccountScreens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        splash.findViewById(R.id.tvSplashLegal).performClick();
        Intent legal = shadowOf(splash).getNextStartedActivity();
        assertEquals(AcceptActivity.class.getName(), legal.getComponent().getClassName());
        // The legal link opens the accept screen with page id "2".
        assertEquals("2", legal.getStringExtra("pageId"));
        splash.findViewById(R.id.btnSplashLogin).performClick();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Opening sign-in from the welcome buttons also finishes the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineAfterTheIntroductionGoesOnToTheMainScreen() {
        // With the introduction marked as seen and no active network, the splash is expected to
        // move on by itself once its delay is due. Two seconds of looper time are enough for that
        // here.
        MyApplication.getInstance().saveIsIntroduction(true);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
