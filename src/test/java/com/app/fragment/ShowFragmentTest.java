/*
 * Covers MainActivity's series tab. The first test runs SplashActivity so that the application
 * holds the catalog submenus. It then opens the series tab and checks the slider, the section
 * pills, a card click and a pill's scroll. The second test leaves the tab before its reply is
 * delivered. Both tests rely on HomeFragmentTest for launching MainActivity, for its wait bound
 * and for finding a list row by its title.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SplashActivity;
import com.app.truefutv.TestBackend;
import com.app.util.TopNavigationComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void seriesTabShowsItsSliderAndSectionsFromTheBackend() {
        // the start screen stores the app details' catalog submenus first, as on a real start
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A non-empty sports entry is taken as the sign that the splash's fetch has been saved,
        // and the bound here is a fixed 15000 ms.
        assertTrue(TestBackend.idleUntil(
                () -> !MyApplication.getInstance().getCatalogSubmenuItems("sports").isEmpty(), 15000));
        MainActivity activity = HomeFragmentTest.launch();
        activity.navigateToTopTab(TopNavigationComponent.Tab.SERIES);
        // The result of this wait is not asserted. The later wait for the Popular Series row is
        // the check that the tab has loaded.
        TestBackend.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.Container)
                instanceof ShowFragment, HomeFragmentTest.WAIT_MS);
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.Container).requireView();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // the series menu names both series sections and the home's Popular Series, which the tab fetches on its own
        assertTrue(TestBackend.idleUntil(() -> HomeFragmentTest.row(list, "Popular Series") != null, HomeFragmentTest.WAIT_MS));

        // The stand-in's series slider holds two slides.
        ViewPager viewPager = root.findViewById(R.id.viewPager);
        assertEquals(2, viewPager.getAdapter().getCount());
        // one pill per series section, each once
        LinearLayout pills = root.findViewById(R.id.llCategoryFilter);
        // The exact count of 3 checks that no section gets a second pill.
        assertEquals(3, pills.getChildCount());
        assertEquals("Top Series", ((TextView) pills.getChildAt(0)).getText().toString());
        assertEquals("Mysteries", ((TextView) pills.getChildAt(1)).getText().toString());
        assertEquals("Popular Series", ((TextView) pills.getChildAt(2)).getText().toString());

        RecyclerView cards = HomeFragmentTest.row(list, "Top Series").findViewById(R.id.rvHomeContent);
        assertEquals(2, cards.getAdapter().getItemCount());
        // Clicks the second card (child 1), whose show is expected to go out as Id "1" in the
        // started intent.
        cards.getChildAt(1).findViewById(R.id.rootView).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("Id"));

        // the fetched section's pill scrolls to it
        pills.getChildAt(2).performClick();
        // The condition is never true, so the looper keeps running for the whole 2000 ms bound and
        // the scroll can progress before the offset is read.
        TestBackend.idleUntil(() -> false, 2000);
        // A positive offset shows that the list has moved away from its top.
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void leavingTheTabBeforeItsReplyArrivesIsHarmless() {
        MainActivity activity = HomeFragmentTest.launch();
        activity.navigateToTopTab(TopNavigationComponent.Tab.SERIES);
        // Executing the pending transactions attaches the series fragment so it can be captured,
        // without idling the looper that would deliver its reply.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShowFragment series = (ShowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.Container);
        // the tab goes before the looper has delivered its reply
        activity.navigateToTopTab(TopNavigationComponent.Tab.GENRES);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The captured fragment must be detached before its reply runs. The test passes if that
        // later delivery throws nothing.
        assertFalse(series.isAdded());
        // its reply then reaches a tab that has gone
        TestBackend.idleUntil(() -> false, 2000);
    }
}
