/*
 * Checks NotificationHistoryActivity against the entries kept by NotificationHistoryStore. With
 * nothing recorded, only the empty layout shows. A movie notification recorded as received is
 * listed, and tapping it starts MovieDetailsActivity with the payload's post_id as the "Id" extra
 * and marks the entry opened in the store.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.util.NotificationHistoryStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void emptyHistoryShowsTheEmptyState() {
        NotificationHistoryActivity activity =
                Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytEmptyNotifications).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rvNotificationHistory).getVisibility());
    }

    @Test
    public void tapOpensTheContentAgainAndMarksItRead() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Recorded as if received, with a payload of type "movie" and post_id "2".
        NotificationHistoryStore.recordFromReceive(context, "New movie", "Watch it now",
                new JSONObject().put("type", "movie").put("post_id", "2"));
        // A newly recorded entry starts unopened; index 0 is the entry just recorded.
        assertFalse(NotificationHistoryStore.getHistory(context).get(0).isOpened());

        NotificationHistoryActivity activity =
                Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvNotificationHistory);
        // A RecyclerView creates its item views only during layout, so it is measured and laid out
        // at 1080 by 1920 to give getChildAt(0) a row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The payload's post_id travels as the "Id" extra.
        assertEquals("2", opened.getStringExtra("Id"));
        assertTrue(NotificationHistoryStore.getHistory(context).get(0).isOpened());
    }
}
