package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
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

        // the configured pills (the movies menu names both movie sections and the home's Trending Now, which the
        // tab fetches on its own) and Top 10: each section's pill once, though later replies rebuild the pills
        assertTrue(TestBackend.idleUntil(() -> activity.findViewById(R.id.rvMovieSections) != null
                && HomeFragmentTest.row(activity.findViewById(R.id.rvMovieSections), "Trending Now") != null, 15000));
        TestBackend.idleUntil(() -> false, 1000);
        LinearLayout pills = activity.findViewById(R.id.llCategoryFilter);
        assertEquals(4, pills.getChildCount());
        assertEquals("New Releases", ((TextView) pills.getChildAt(0)).getText().toString());
        assertEquals("Award Winners", ((TextView) pills.getChildAt(1)).getText().toString());
        assertEquals("Trending Now", ((TextView) pills.getChildAt(2)).getText().toString());
        assertEquals(activity.getString(R.string.movies_top10_title), ((TextView) pills.getChildAt(3)).getText().toString());
        assertNotNull(pills.getChildAt(0).getBackground());
        assertNull(pills.getChildAt(1).getBackground());

        // the fetched section's pill scrolls to it
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollMovies);
        pills.getChildAt(2).performClick();
        TestBackend.idleUntil(() -> false, 2000);
        // Robolectric draws no frames, so the scroller's step that a drawn frame takes is taken here
        scroll.computeScroll();
        assertTrue(scroll.getScrollY() > 0);
    }
}
