package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
        ServerLog.capture();
    }

    @Test
    public void codeFromTheLogVerifiesTheNewAccountAndSignsIn() {
        String email = Accounts.newEmail("verify");
        Intent verification = Accounts.signUp("Pessoa Verificada", email, Accounts.newPhone(), "segredo1");

        Intent next = Accounts.verifyAccount(verification);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getIsLogin());
        assertTrue(app.isAccountVerified());
        assertEquals(email, app.getUserEmail());
        assertEquals(verification.getStringExtra("user_id"), app.getUserId_2());
    }

    @Test
    public void wrongCodeGetsTheServersMessageAndDoesNotSignIn() {
        Intent verification = Accounts.signUp("Pessoa Errada", Accounts.newEmail("wrong"), Accounts.newPhone(), "segredo2");
        String userId = verification.getStringExtra("user_id");
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
        activity.findViewById(R.id.button_request_code).performClick();
        // The trailing comma keeps one user id from matching a longer one that starts with it:
        // "(user 12," cannot match a line for user 123.
        String logLine = "(user " + userId + ",";
        assertTrue(TestBackend.idleUntil(() -> ServerLog.lastCode(logLine) != null, Accounts.WAIT_MS));
        String code = ServerLog.lastCode(logLine);
        // Changing only the first digit gives a code of the same length that is sure to differ: a
        // leading 9 becomes 0 and any other digit becomes 9, so 123456 gives 923456 and 912345
        // gives 012345.
        String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
        Accounts.type(activity, R.id.editText_verification_code, wrong);
        activity.findViewById(R.id.button_verify_account).performClick();

        assertTrue(TestBackend.idleUntil(() -> "Invalid code.".equals(ShadowToast.getTextOfLatestToast()), Accounts.WAIT_MS));
        assertFalse(MyApplication.getInstance().getIsLogin());
        // A refused code must leave the verification screen in place, so no activity was started
        // from it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
