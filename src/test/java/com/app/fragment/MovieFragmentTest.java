package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.SplashActivity;
import com.app.truefutv.TestBackend;
import com.app.util.TopNavigationComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void moviesTabListsTopTenByViewsAndACardOpensItsDetails() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.MOVIES);

        assertTrue(TestBackend.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.rvTop10);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        }, 15000));
        RecyclerView top10 = activity.findViewById(R.id.rvTop10);
        assertTrue(TestBackend.idleUntil(() -> top10.getChildCount() > 0, 5000));

        // the stand-in ranks its released movies by views: Iron Valley (2), Midnight Orbit (3), The Quiet Harbor (1)
        top10.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("Id"));
    }

    @Test
    public void theActivePillStaysHighlightedWhenLaterRepliesRebuildThePills() {
        // the start screen stores the app details' catalog submenus first, as on a real start
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(TestBackend.idleUntil(
                () -> !MyApplication.getInstance().getCatalogSubmenuItems("sports").isEmpty(), 15000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.MOVIES);

        // the movies reply and then the home reply each rebuild the pills: Top 10 plus one per movie section
        assertTrue(TestBackend.idleUntil(() -> {
            LinearLayout pills = activity.findViewById(R.id.llCategoryFilter);
            return pills != null && pills.getChildCount() == 3;
        }, 15000));
        TestBackend.idleUntil(() -> false, 1000);
        LinearLayout pills = activity.findViewById(R.id.llCategoryFilter);
        assertEquals(3, pills.getChildCount());
        assertEquals(activity.getString(R.string.movies_top10_title), ((TextView) pills.getChildAt(0)).getText().toString());
        assertEquals("New Releases", ((TextView) pills.getChildAt(1)).getText().toString());
        assertEquals("Award Winners", ((TextView) pills.getChildAt(2)).getText().toString());
        assertNotNull(pills.getChildAt(0).getBackground());
        assertNull(pills.getChildAt(1).getBackground());
    }
}
