/*
 * Checks that the More link on a home section opens a fragment listing only that section, and that
 * its first card starts the movie details screen. It reuses launch, row and WAIT_MS from
 * HomeFragmentTest and waits at each step, because the content arrives from the test backend.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeContentMoreFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void moreOnASectionListsThatSection() {
        MainActivity activity = HomeFragmentTest.launch();
        RecyclerView rvHome = activity.findViewById(R.id.rv_home);
        assertTrue(TestBackend.idleUntil(() -> HomeFragmentTest.row(rvHome, "Trending Now") != null, HomeFragmentTest.WAIT_MS));

        // The section must be laid out for row to find it, which the wait above ensures before its
        // More link is clicked.
        HomeFragmentTest.row(rvHome, "Trending Now").findViewById(R.id.tvHomeMore).performClick();
        assertTrue(TestBackend.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("Trending Now") instanceof HomeContentMoreFragment, HomeFragmentTest.WAIT_MS));
        // The new fragment is tagged with the section's title, which is how it is found here.
        Fragment more = activity.getSupportFragmentManager().findFragmentByTag("Trending Now");
        RecyclerView list = more.requireView().findViewById(R.id.recyclerView);
        // The stand-in's "Trending Now" section holds the movies 2, 3 and 1.
        assertTrue(TestBackend.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3, HomeFragmentTest.WAIT_MS));

        // The first card is movie 2, so its tap must start movie details with Id 2.
        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("Id"));
    }
}
