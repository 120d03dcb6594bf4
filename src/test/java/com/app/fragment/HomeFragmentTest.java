/*
 * Launches the main screen against the test backend and checks the home list: the hero slider and
 * its text, the section rows and their cards, the slider's auto-advance, a card's details target
 * and the filter pills. launch, row and WAIT_MS are shared with HomeContentMoreFragmentTest. Each
 * test first waits for a section row to appear, since sections are filled in from backend replies.
 * The pill test also runs the splash screen first, so the home submenu is stored before the main
 * screen is built.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Longest wait, in milliseconds, for backend content to show; the More fragment test waits
     * with it too.
     */
    static final long WAIT_MS = 20_000;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    static MainActivity launch() {
        // Built with the app's own root intent and taken through setup, so the activity is
        // created, started and resumed before it is returned.
        return Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /** The section row of the list whose title is the given one, or null. */
    static View row(RecyclerView list, String title) {
        // Only children currently laid out are searched, so a section scrolled out of view or not
        // yet bound gives null rather than a row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tvTitle = list.getChildAt(i).findViewById(R.id.tvHomeTitle);
            // Children without a title view are skipped by the null check.
            if (tvTitle != null && title.contentEquals(tvTitle.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void homeShowsSliderSectionsAndCardsFromTheBackend() {
        MainActivity activity = launch();
        RecyclerView rvHome = activity.findViewById(R.id.rv_home);
        // The Sports Events row is the sign that the sections have been shown.
        assertTrue(TestBackend.idleUntil(() -> row(rvHome, "Sports Events") != null, WAIT_MS));

        // The stand-in's home slider holds four slides; the first is the movie "Iron Valley" (2023).
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        // The slider holds four slides; the year, title and description checked below are those of
        // the first.
        assertEquals(4, viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytSlider).getVisibility());
        assertEquals("2023", ((TextView) activity.findViewById(R.id.tvHeroYear)).getText().toString());
        // No title logo in the stand-in: the hero shows the title as text.
        assertEquals("Iron Valley", ((TextView) activity.findViewById(R.id.tvHeroTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHeroTitle).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tvHeroDescription)).getText().toString().contains("rescue pilot"));

        // Trending Now holds three cards.
        RecyclerView cards = row(rvHome, "Trending Now").findViewById(R.id.rvHomeContent);
        assertEquals(3, cards.getAdapter().getItemCount());
        assertNotNull(row(rvHome, "Popular Series"));
    }

    @Test
    public void sliderAdvancesOverEverySlide() {
        MainActivity activity = launch();
        RecyclerView rvHome = activity.findViewById(R.id.rv_home);
        assertTrue(TestBackend.idleUntil(() -> row(rvHome, "Sports Events") != null, WAIT_MS));
        ViewPager viewPager = activity.findViewById(R.id.viewPager);

        // Each auto-advance binds the next slide from its prefetched details.
        for (int i = 0; i < 40 && viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Ending on count minus one shows the slider passed through every slide without stalling
        // on one.
        assertEquals(viewPager.getAdapter().getCount() - 1, viewPager.getCurrentItem());
    }

    @Test
    public void cardOpensTheDetailsOfItsType() {
        MainActivity activity = launch();
        RecyclerView rvHome = activity.findViewById(R.id.rv_home);
        assertTrue(TestBackend.idleUntil(() -> row(rvHome, "Popular Series") != null, WAIT_MS));

        RecyclerView cards = row(rvHome, "Popular Series").findViewById(R.id.rvHomeContent);
        // The first Popular Series card is the show with id 2, so its tap must start show details.
        cards.getChildAt(0).findViewById(R.id.rootView).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("Id"));
    }

    @Test
    public void premiumAndAllPillsFilterTheSections() {
        // The start saves the home's configured filter pills before its licence check refuses.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting until the home submenu is stored ensures the main screen built next finds its
        // configured pills.
        assertTrue(TestBackend.idleUntil(() -> !MyApplication.getInstance().getCatalogSubmenuItems("home").isEmpty(), WAIT_MS));
        MainActivity activity = launch();
        RecyclerView rvHome = activity.findViewById(R.id.rv_home);
        // The four home sections, the two movie and two series sections that their menus name, two coming-soon rows.
        int sections = 10;
        // Both the adapter count and the child count must reach 10, so every section is bound and
        // laid out before the pills are used.
        assertTrue(TestBackend.idleUntil(() -> rvHome.getAdapter() != null && rvHome.getAdapter().getItemCount() == sections
                && rvHome.getChildCount() == sections, WAIT_MS));
        LinearLayout pills = activity.findViewById(R.id.llCategoryFilter);

        // Live Channels, Award Winners and Mysteries hold only free titles; every other section has a paid item.
        TextView premium = (TextView) pills.getChildAt(1);
        // Pill 0 is All and pill 1 is Premium, the positions the clicks below rely on.
        assertEquals("Premium", premium.getText().toString());
        premium.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The three free-only sections drop out, leaving 10 minus 3, that is 7.
        assertEquals(sections - 3, rvHome.getAdapter().getItemCount());
        assertNull(row(rvHome, "Live Channels"));
        assertNotNull(row(rvHome, "Trending Now"));

        // Pill 0, All, brings back all 10 sections.
        pills.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sections, rvHome.getAdapter().getItemCount());
        assertNotNull(row(rvHome, "Live Channels"));

        // A section's own pill scrolls to it and filters nothing out.
        pills.getChildAt(pills.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 10 after the last pill, the one for a single section.
        assertEquals(sections, rvHome.getAdapter().getItemCount());
    }
}
