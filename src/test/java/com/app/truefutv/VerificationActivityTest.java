package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
