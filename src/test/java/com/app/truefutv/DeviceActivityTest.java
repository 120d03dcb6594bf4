/*
 * Fills an account's device limit over the backend API from two other device ids. It then signs in
 * through the UI and checks that the app is sent to the device screen with the limit flag set.
 * Removing the first listed device lets the sign-in go on to the main screen. A device-list
 * request then confirms the limit is clear and two devices remain.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.app.util.Constant;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
        ServerLog.capture();
    }

    /**
     * Turns alternating key and value arguments into a JSON body; for example,
     * fields("a","1","b","2") gives {"a":"1","b":"2"}. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static JsonObject fields(String... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    @Test
    public void removingAnotherDeviceLetsThisOneIn() throws Exception {
        String email = Accounts.newEmail("devices");
        // The account is made and used on two other phones first: the limit is two devices.
        JSONObject account = Accounts.post(Constant.SIGNUP_URL, fields("name", "Pessoa Aparelhos", "email", email,
                "phone", Accounts.newPhone(), "password", "segredo4", "device_id", "phone-a", "device_name", "Phone A"));
        String userId = account.getString("user_id");
        Accounts.post(Constant.REQUEST_ACCOUNT_VERIFICATION_CODE_URL, fields("user_id", userId, "channel", "whatsapp"));
        // ServerLog.capture() in setup lets the test read the code the backend logs, and the
        // "(user <id>," prefix picks this user's line.
        String code = ServerLog.lastCode("(user " + userId + ",");
        Accounts.post(Constant.VERIFY_ACCOUNT_CODE_URL, fields("user_id", userId, "code", code,
                "device_id", "phone-a", "device_name", "Phone A"));
        // Signing in from phone-b after verifying on phone-a puts the account at its two-device
        // limit before the UI sign-in.
        Accounts.post(Constant.LOGIN_URL, fields("email", email, "password", "segredo4",
                "device_id", "phone-b", "device_name", "Phone B"));

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Accounts.type(signIn, R.id.editText_email, email);
        Accounts.type(signIn, R.id.editText_password, "segredo4");
        signIn.findViewById(R.id.button_login).performClick();
        // The sign-in is sent to the device screen instead of the main screen because the limit is
        // reached.
        Intent deviceIntent = Accounts.nextStarted(signIn);
        assertEquals(DeviceActivity.class.getName(), deviceIntent.getComponent().getClassName());
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getDeviceLimitReached());

        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, deviceIntent).setup().get();
        LinearLayout list = devices.findViewById(R.id.deviceContainer);
        // Rows are added asynchronously, and three child rows must appear within Accounts.WAIT_MS.
        assertTrue(TestBackend.idleUntil(() -> list.getChildCount() == 3, Accounts.WAIT_MS));
        View removeFirst = list.getChildAt(0).findViewById(R.id.btnDeviceRemove);
        assertEquals(View.VISIBLE, removeFirst.getVisibility());
        removeFirst.performClick();
        // Removing a device lets the sign-in continue, so the next started activity is the main
        // screen.
        Intent main = Accounts.nextStarted(devices);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The same app object was read before the removal, when the flag was true.
        assertFalse(app.getDeviceLimitReached());
        JSONObject state = Accounts.post(Constant.DEVICE_LIST_URL, fields("user_id", userId,
                "user_session_name", app.getUserSession()));
        assertFalse(state.getBoolean("device_limit_reached"));
        // The session stored by the UI sign-in is accepted by the device-list endpoint, which
        // reports two devices and no limit.
        assertEquals(2, state.getJSONArray("devices").length());
    }
}
