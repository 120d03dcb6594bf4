/*
 * Starts MainActivity against the TestBackend, switches to the movies top tab and checks that the
 * MovieFragment's hero slider shows the backend's slides: two pages, a visible slider, and meta
 * and description text from the first slide. Loading is asynchronous, so the test waits with
 * TestBackend.idleUntil, with a limit of 20_000, first for the fragment to fill the container and
 * then for the pager to get an adapter, before asserting.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.fragment.MovieFragment;
import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogSliderSupportTest {

    /**
     * Runs once for the class, before any test builds the activity, so the backend is started
     * before the first request.
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void moviesTabHeroShowsTheBackendSlides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.MOVIES);
        assertTrue(TestBackend.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.Container) instanceof MovieFragment, 20_000));
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.Container).requireView();
        ViewPager viewPager = root.findViewById(R.id.viewPager);
        // A null adapter means the slides are not bound yet, and the page count below needs one.
        assertTrue(TestBackend.idleUntil(() -> viewPager.getAdapter() != null, 20_000));

        // The stand-in's movies slider: "Midnight Orbit" (rated 14, 2022, 1h 58m), then "The Quiet Harbor".
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lytSlider).getVisibility());
        // The expected meta text is the first slide's rating, year and runtime, separated by two
        // spaces each.
        assertEquals("A14  2022  1h 58m", ((TextView) root.findViewById(R.id.tvCatalogHeroMeta)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.tvCatalogHeroDescription)).getText().toString()
                .contains("failing station"));
    }
}
