/*
 * Signs in a verified account, opens the main screen's settings tab, scrolls to the logout row and
 * taps it. It then checks that sign-in opens with the logout extra, that the login flag is cleared
 * and that the main screen finishes. Finally it checks that the backend lists no devices for the
 * ended session.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.util.Constant;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutOnlineTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Searches only the rows the RecyclerView currently holds as children, so an off-screen row
     * gives null until it is scrolled into view. Null is also returned before the settings list
     * exists.
     */
    private static View settingsRow(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.rvSettings);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.settingTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void logoutFromSettingsEndsTheSessionAndOpensSignIn() throws Exception {
        String email = Accounts.newEmail("logout");
        Accounts.createVerifiedAccount("Pessoa Sair", email, Accounts.newPhone(), "segredo6");
        MyApplication app = MyApplication.getInstance();
        // The id and session are saved before logout, so the backend can be asked afterwards about
        // the session that ended.
        String userId = app.getUserId_2();
        String session = app.getUserSession();

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((View) main.findViewById(R.id.ivSetting).getParent()).performClick();
        String logout = main.getString(R.string.settings_logout);
        // The account row appearing shows the list is populated before its adapter count is used
        // for scrolling.
        assertTrue(Accounts.runUntil(() -> settingsRow(main, main.getString(R.string.settings_account)) != null));
        // The logout row is the last one: scroll down to it.
        RecyclerView list = main.findViewById(R.id.rvSettings);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(Accounts.runUntil(() -> settingsRow(main, logout) != null));
        // settingsRow is called again because the row's view is looked up fresh after the wait.
        settingsRow(main, logout).performClick();
        Intent next = Accounts.nextStarted(main);

        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLogout", false));
        assertFalse(app.getIsLogin());
        assertTrue(main.isFinishing());
        JsonObject fields = new JsonObject();
        fields.addProperty("user_id", userId);
        fields.addProperty("user_session_name", session);
        // An empty device list for the old user and session shows that the logout reached the
        // backend, not just the local state.
        assertEquals(0, Accounts.post(Constant.DEVICE_LIST_URL, fields).getJSONArray("devices").length());
    }
}
