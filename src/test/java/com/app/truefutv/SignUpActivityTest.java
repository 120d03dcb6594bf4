/*
 * Signs a new account up through the shared helper and checks where it lands. It must reach the
 * verification screen in account mode, with a user id and at least one delivery channel. Meanwhile
 * the app must stay signed out, with no plan and no pending access notice.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void newAccountGoesOnToItsVerificationWithoutWelcomeTrial() {
        String email = Accounts.newEmail("signup");
        Intent next = Accounts.signUp("Nova Pessoa", email, Accounts.newPhone(), "segredo1");

        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(VerificationActivity.MODE_ACCOUNT, next.getStringExtra(VerificationActivity.EXTRA_MODE));
        assertFalse(TextUtils.isEmpty(next.getStringExtra("user_id")));
        assertTrue(next.getStringArrayExtra("channels").length > 0);
        // The stand-in's settings leave the welcome trial off.
        MyApplication app = MyApplication.getInstance();
        assertFalse(app.getIsLogin());
        assertFalse(app.hasActivePlan());
        // An empty pending notice type means no access notice was queued for a later screen.
        assertTrue(TextUtils.isEmpty(app.peekPendingAccessNoticeType()));
    }
}
