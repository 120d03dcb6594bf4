/*
 * Creates an account, opens the main screen's account tab and waits for the profile card to show
 * the original name. It then saves a new name in the edit-profile screen and checks that the card
 * shows it after the main activity is paused and resumed.
 */
package com.app.truefutv;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Returns false while the card is not inflated, since findViewById then returns null.
     */
    private static boolean accountCardShows(MainActivity main, String name) {
        TextView cardName = main.findViewById(R.id.profileCardName);
        return cardName != null && name.equals(cardName.getText().toString());
    }

    @Test
    public void newNameShowsOnTheAccountTab() throws Exception {
        Accounts.createVerifiedAccount("Nome Antigo", Accounts.newEmail("profile"), Accounts.newPhone(), "segredo5");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity main = controller.get();
        ((View) main.findViewById(R.id.ivAccount).getParent()).performClick();
        assertTrue(Accounts.runUntil(() -> accountCardShows(main, "Nome Antigo")));

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        Accounts.type(edit, R.id.editText_name, "Nome Novo");
        edit.findViewById(R.id.button_save).performClick();
        // The edit screen finishing is taken as the sign that the save completed.
        assertTrue(TestBackend.idleUntil(edit::isFinishing, Accounts.WAIT_MS));

        // Pause then resume runs the main activity's resume path again, and only after that is the
        // new name expected on the card.
        controller.pause().resume();
        assertTrue(Accounts.runUntil(() -> accountCardShows(main, "Nome Novo")));
    }
}
