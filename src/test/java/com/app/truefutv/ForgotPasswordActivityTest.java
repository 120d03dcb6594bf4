/*
 * Walks the forgot-password flow end to end. The first press of the primary button reveals the
 * channel choice, and the second opens the verification screen in reset mode. The code the backend
 * logs is entered with a new password. The sign-in screen that follows comes prefilled with the
 * email and accepts the new password.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
        ServerLog.capture();
    }

    @Test
    public void codeFromTheLogResetsThePasswordAndTheNewOneSignsIn() {
        String email = Accounts.newEmail("forgot");
        Accounts.createVerifiedAccount("Pessoa Esquecida", email, Accounts.newPhone(), "antiga11");
        // Clears the login flag, so the final check that it is true can only pass through the new
        // password's sign-in.
        MyApplication.getInstance().saveIsLogin(false);

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        Accounts.type(forgot, R.id.editText_fp_email, email);
        forgot.findViewById(R.id.button_fp_primary).performClick();
        assertTrue(TestBackend.idleUntil(
                () -> forgot.findViewById(R.id.layout_fp_channels).getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        // The same button's second press, with the channels now shown, opens the verification
        // screen.
        forgot.findViewById(R.id.button_fp_primary).performClick();
        Intent resetIntent = Accounts.nextStarted(forgot);
        assertEquals(VerificationActivity.MODE_RESET_PASSWORD, resetIntent.getStringExtra(VerificationActivity.EXTRA_MODE));

        VerificationActivity reset = Robolectric.buildActivity(VerificationActivity.class, resetIntent).setup().get();
        String logLine = "password reset code for " + email;
        // The code line only exists once the reset request has reached the backend, so the test
        // waits for it before typing it.
        assertTrue(TestBackend.idleUntil(() -> ServerLog.lastCode(logLine) != null, Accounts.WAIT_MS));
        Accounts.type(reset, R.id.editText_verification_code, ServerLog.lastCode(logLine));
        Accounts.type(reset, R.id.editText_verification_new_password, "nova2222");
        Accounts.type(reset, R.id.editText_verification_confirm_password, "nova2222");
        reset.findViewById(R.id.button_verify_account).performClick();
        Intent signInIntent = Accounts.nextStarted(reset);
        // The reset hands the email on as prefill_email, and the next check finds it in the
        // sign-in screen's email field.
        assertEquals(email, signInIntent.getStringExtra("prefill_email"));

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        assertEquals(email, ((EditText) signIn.findViewById(R.id.editText_email)).getText().toString());
        Accounts.type(signIn, R.id.editText_password, "nova2222");
        signIn.findViewById(R.id.button_login).performClick();
        Intent main = Accounts.nextStarted(signIn);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(MyApplication.getInstance().getIsLogin());
    }
}
