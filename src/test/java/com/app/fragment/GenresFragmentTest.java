/*
 * Opens the main screen on its genres tab against the test backend and checks the list's row
 * types, that tapping a genre starts the catalog screen with that genre's extras, and that the ad
 * row binds a native ad view. The ad settings are written into the static Constant fields before
 * the activity is built, so they are in place when the list is filled.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.GenreMenuAdapter;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;
import com.app.util.Constant;
import com.app.util.TopNavigationComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenresFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void genresTabListsTheGenresAndAGenreOpensItsCatalog() {
        // Network "2" with banners on is what makes the list hold an inline ad row in addition to
        // the genres.
        Constant.adNetworkType = "2";
        Constant.isBanner = true;
        Constant.appIdOrPublisherId = "app-id";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.GENRES);

        // the stand-in's six genres and, with network "2", one native ad row after the fifth
        assertTrue(TestBackend.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 7
                    && list.findViewHolderForAdapterPosition(1) != null;
        }, 15000));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Seven rows in all, with the ad at position 5, so genres sit at positions 0 to 4 and 6.
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 5 ? GenreMenuAdapter.TYPE_INLINE_AD : GenreMenuAdapter.TYPE_GENRE,
                    list.getAdapter().getItemViewType(i));
        }
        // Position 1 is the Action genre with id 2, as the extras checked below confirm.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // peek leaves the intent queued so the get below still reads it; the wait's result is not
        // asserted, and a missing intent then fails on getComponent.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenreCatalogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("genre_id", 0));
        assertEquals("Action", opened.getStringExtra("title"));
        assertEquals("auto", opened.getStringExtra("content_type"));

        // Scrolling brings the ad row into view so its holder exists and its native ad title can
        // be looked up.
        list.scrollToPosition(5);
        assertTrue(TestBackend.idleUntil(() -> list.findViewHolderForAdapterPosition(5) != null
                && list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.tvNativeAdTitle) != null, 5000));
    }
}
