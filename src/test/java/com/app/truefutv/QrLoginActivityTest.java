/*
 * Walks the QR sign-in between the TV screen and a phone. QrLoginActivity shows a QR image and a
 * hint ending in the session key; the test plays the phone through Accounts.phoneStep, first
 * scanning with the account's email, then confirming the code the screen shows, after which the
 * screen starts MainActivity and stores the login. A second test destroys the screen before a
 * session reply arrives and checks that nothing is left scheduled on the main looper.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QrLoginActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void phoneSideStepsSignTheScreenIn() throws Exception {
        String email = Accounts.newEmail("qr");
        Accounts.createVerifiedAccount("Pessoa QR", email, Accounts.newPhone(), "segredo3");
        // Logs out first, so the login checked at the end comes from the QR flow.
        MyApplication.getInstance().saveIsLogin(false);

        QrLoginActivity activity = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        TextView hint = activity.findViewById(R.id.text_qr_hint);
        assertTrue(Accounts.runUntil(() -> hint.getText().length() > 0));
        assertNotNull(((ImageView) activity.findViewById(R.id.image_qr_code)).getDrawable());
        String hintText = hint.getText().toString();
        // The key is the hint's last space-separated word: a hint ending in "... ABC" gives "ABC".
        String key = hintText.substring(hintText.lastIndexOf(' ') + 1);

        // The phone scans the code and sends its message from the account.
        Accounts.phoneStep("qr_scan?key=" + key + "&email=" + URLEncoder.encode(email, "UTF-8"));
        TextView code = activity.findViewById(R.id.text_qr_login_code);
        assertTrue(Accounts.runUntil(() -> code.getVisibility() == View.VISIBLE && code.getText().length() > 0));
        // The phone confirms the code the screen shows.
        Accounts.phoneStep("qr_confirm?key=" + key + "&code=" + code.getText());
        // peek leaves the intent in place, so getNextStartedActivity below reads the same one.
        assertTrue(Accounts.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getIsLogin());
        // A QR sign-in records the login type "qr_whatsapp".
        assertEquals("qr_whatsapp", app.getLoginType());
        assertEquals(email, app.getUserEmail());
    }

    @Test
    public void aSessionReplyAfterLeavingStartsNoPolling() throws Exception {
        MyApplication.getInstance().saveIsLogin(false);
        ActivityController<QrLoginActivity> controller = Robolectric.buildActivity(QrLoginActivity.class).setup();
        QrLoginActivity activity = controller.get();
        TextView hint = activity.findViewById(R.id.text_qr_hint);
        assertTrue(Accounts.runUntil(() -> hint.getText().length() > 0));
        String firstHint = hint.getText().toString();

        // The screen is left first and the refresh is made on it afterwards, so that the new
        // session's reply surely lands after onDestroy.
        controller.pause().stop().destroy();
        activity.findViewById(R.id.button_refresh_qr).performClick();
        // A changed hint shows that the new session's reply has arrived.
        assertTrue(Accounts.runUntil(() -> !firstHint.equals(hint.getText().toString())));
        // Duration.ZERO means the main looper has no task scheduled, so the late reply started no
        // polling.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
