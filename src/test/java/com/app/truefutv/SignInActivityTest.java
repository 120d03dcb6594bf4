package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Builds a new sign-in screen through its full lifecycle and types both fields. Each call
     * gives a separate activity, so one test can try several inputs without clearing fields.
     */
    private static SignInActivity openSignIn(String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Accounts.type(activity, R.id.editText_email, email);
        Accounts.type(activity, R.id.editText_password, password);
        return activity;
    }

    @Test
    public void newAccountSignsInAndMistakesGetTheirMessages() {
        String email = Accounts.newEmail("signin");
        Accounts.createVerifiedAccount("Pessoa Nova", email, Accounts.newPhone(), "segredo1");
        MyApplication.getInstance().saveIsLogin(false);

        SignInActivity empty = openSignIn(email, "");
        empty.findViewById(R.id.button_login).performClick();
        // An empty password is refused without the backend: the toast is already the latest one
        // right after the click, with no looper wait.
        assertEquals(empty.getString(R.string.sign_in_fields_required), ShadowToast.getTextOfLatestToast());

        SignInActivity wrong = openSignIn(email, "errada99");
        wrong.findViewById(R.id.button_login).performClick();
        // A wrong password needs the server's reply, so the looper runs until the server's message
        // is the latest toast.
        assertTrue(TestBackend.idleUntil(() -> "Email or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()),
                Accounts.WAIT_MS));
        assertFalse(MyApplication.getInstance().getIsLogin());

        SignInActivity right = openSignIn(email, "segredo1");
        right.findViewById(R.id.button_login).performClick();
        Intent next = Accounts.nextStarted(right);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MyApplication.getInstance().getIsLogin());
        assertEquals(email, MyApplication.getInstance().getUserEmail());
        // A good sign-in opens the main screen and also finishes this one.
        assertTrue(right.isFinishing());
    }

    @Test
    public void rememberMeFillsInTheNextSignIn() {
        String email = Accounts.newEmail("remember");
        Accounts.createVerifiedAccount("Pessoa Lembrada", email, Accounts.newPhone(), "segredo2");
        MyApplication.getInstance().saveIsLogin(false);

        SignInActivity first = openSignIn(email, "segredo2");
        ((CheckBox) first.findViewById(R.id.checkbox_remember)).setChecked(true);
        first.findViewById(R.id.button_login).performClick();
        // Waiting for the next screen makes sure the sign-in reply, and with it the remembered
        // fields, has been handled before a second screen is built.
        Accounts.nextStarted(first);

        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(email, ((EditText) again.findViewById(R.id.editText_email)).getText().toString());
        assertEquals("segredo2", ((EditText) again.findViewById(R.id.editText_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_remember)).isChecked());
    }
}
