package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fragment.ExoPlayerFragment;
import com.app.fragment.LiveChatFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SportDetailsActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Opening counts as done only once the live-chat fragment is in the fragment manager under its
     * tag. It is not there as soon as setup returns, so the looper is run until it is.
     */
    private static ActivityController<SportDetailsActivity> open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportDetailsActivity.class);
        intent.putExtra("Id", id);
        ActivityController<SportDetailsActivity> controller = Robolectric.buildActivity(SportDetailsActivity.class, intent).setup();
        assertTrue(TestBackend.idleUntil(() -> controller.get().getSupportFragmentManager()
                .findFragmentByTag(LiveChatFragment.TAG) != null, Accounts.WAIT_MS));
        return controller;
    }

    /** The texts of the chat rows, laid out the way the screen would. */
    private static String chatTexts(SportDetailsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvLiveChat);
        // An exact 1080 by 1920 measure and layout makes the list create child views for the rows
        // that fit. Rows below that height are not children, and their text is not collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts.toString();
    }

    /**
     * Walks the view tree depth first, appending each TextView's text and a newline; views that
     * are neither text views nor groups add nothing.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void eventPlaysWithItsChatAndASentMessageComesBack() {
        Accounts.createVerifiedAccount("Torcedor", Accounts.newEmail("chat"), Accounts.newPhone(), "segredo7");
        ActivityController<SportDetailsActivity> controller = open("1");
        SportDetailsActivity activity = controller.get();
        assertEquals("Harbor FC vs Valley United", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());

        String message = "Goal! " + System.nanoTime();
        EditText input = activity.findViewById(R.id.etChatMessage);
        input.setText(message);
        // Sending goes through the input's IME send action, not a button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(TestBackend.idleUntil(() -> chatTexts(activity).contains(message), Accounts.WAIT_MS));
        // The input is cleared once the message is sent.
        assertEquals("", input.getText().toString());

        activity.findViewById(R.id.btnPlayNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.playerSection);
        assertTrue(player instanceof ExoPlayerFragment);
        // The chat stays visible while the player section shows the player.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chatContainer).getVisibility());

        // Another viewer opening the event loads the room with the message in it.
        SportDetailsActivity other = open("1").get();
        assertTrue(TestBackend.idleUntil(() -> chatTexts(other).contains(message), Accounts.WAIT_MS));
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }
}
