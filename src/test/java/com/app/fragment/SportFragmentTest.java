/*
 * Opens MainActivity's sports tab against the test backend. It checks that the grid lists both
 * events with the newest first and that the hero meta line is correct. Entering Football in
 * FilterBottomFragment must leave one event, and tapping that event must start
 * SportDetailsActivity with Id "1". Both helpers return null instead of failing while views are
 * absent, so they can be polled inside idleUntil.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TestBackend;
import com.app.util.TopNavigationComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SportFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void sportsGridFollowsTheFilterAndAnEventOpensItsDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.SPORTS);

        // both events of the stand-in (plus the grid's loading row), newest start first
        assertTrue(TestBackend.idleUntil(() -> gridTitle(activity, 1) != null, 15000));
        // The final at position 0 and the match at position 1 check the newest-start-first order.
        assertEquals("City Open Final", gridTitle(activity, 0));
        assertEquals("Harbor FC vs Valley United", gridTitle(activity, 1));
        // the slide's meta: default rating, the event's year and its category
        String meta = ((TextView) activity.findViewById(R.id.tvCatalogHeroMeta)).getText().toString();
        // The year is matched by the pattern 20\d\d rather than a fixed value. The rating string
        // is spliced into the regex as it is, with two spaces between parts, and meta is the
        // failure message.
        assertTrue(meta, meta.matches(activity.getString(R.string.home_rating_default) + "  20\\d\\d  Football"));

        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        // Polls until the sheet is found and has a view, because the menu click adds it
        // asynchronously.
        TestBackend.idleUntil(() -> filterSheet(activity) != null && filterSheet(activity).getView() != null, 5000);
        Fragment sheet = filterSheet(activity);
        assertNotNull(sheet);
        LinearLayout inputs = sheet.getView().findViewById(R.id.llFilterContainer);
        // first row of the sports filter: its category, by name
        ((EditText) inputs.getChildAt(1)).setText("Football");
        sheet.getView().findViewById(R.id.btnFilterApply).performClick();

        // Passing requires the match at position 0 and no bound row at position 1, so exactly one
        // event is left after filtering.
        assertTrue(TestBackend.idleUntil(() -> "Harbor FC vs Valley United".equals(gridTitle(activity, 0))
                && gridTitle(activity, 1) == null, 15000));
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The view holder at position 0 is present here because the wait above read a title there.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rootView).performClick();
        // The result of this wait is not asserted, so if nothing was started the next line gets
        // null and the test fails.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SportDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("Id"));
    }

    /**
     * Returns the title of the row bound at position, or null when the grid is missing, the
     * position has no view holder, or the row has no text view.
     */
    private static String gridTitle(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        if (grid == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        TextView title = holder == null ? null : holder.itemView.findViewById(R.id.text);
        return title == null ? null : String.valueOf(title.getText());
    }

    /**
     * Returns the first FilterBottomFragment among the activity's fragments, or null while none
     * has been added.
     */
    private static FilterBottomFragment filterSheet(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FilterBottomFragment) {
                return (FilterBottomFragment) fragment;
            }
        }
        return null;
    }
}
