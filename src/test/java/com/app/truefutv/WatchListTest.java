/*
 * Checks the watch list through the main screen's watch-list tab and the movie details screen,
 * each test under a new verified account. watchListTab builds a new main screen every call and
 * waits until the reply has either filled the list or shown the empty state. toggleOnDetails opens
 * a movie, taps its list action and waits for the action icon to change. One test adds and then
 * removes movie 3, checking the tab after each step. The other adds a related movie from its card
 * menu and checks that the movie on screen stayed out.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fragment.WatchListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchListTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /** Opens the watch-list tab of the main screen and returns its list once loaded. */
    private static RecyclerView watchListTab() {
        // A new main screen on each call, so the tab reloads from the backend and does not show an
        // earlier state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.lytWatchlist).performClick();
        // Runs the tab switch posted to the looper, so the container holds the watch-list fragment
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.Container);
        assertTrue(fragment instanceof WatchListFragment);
        View root = fragment.requireView();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // The list's first state in the layout is visible and empty: wait for the reply to fill it or say "none".
        assertTrue(TestBackend.idleUntil(() -> root.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && (list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                || root.findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE), Accounts.WAIT_MS));
        return list;
    }

    /**
     * expectedIcon is the icon the action should show after the tap. The tests pass
     * ic_watch_list_remove after adding and ic_quick_add after removing.
     */
    private static void toggleOnDetails(String movieId, int expectedIcon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", movieId);
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        assertTrue(TestBackend.idleUntil(() -> details.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        details.findViewById(R.id.actionWatchList).performClick();
        // getCreatedFromResId gives the resource the drawable was made from, so the wait ends once
        // the reply has switched the icon.
        assertTrue(TestBackend.idleUntil(() -> shadowOf(((android.widget.ImageView) details.findViewById(R.id.imgActionWatchList))
                .getDrawable()).getCreatedFromResId() == expectedIcon, Accounts.WAIT_MS));
    }

    @Test
    public void addingAndRemovingShowsInTheWatchListTab() {
        Accounts.createVerifiedAccount("Lista Nova", Accounts.newEmail("watch"), Accounts.newPhone(), "segredo5");
        // A hidden list means the tab showed its empty state, so the new account's list starts
        // empty.
        assertEquals(View.GONE, watchListTab().getVisibility());

        toggleOnDetails("3", R.drawable.ic_watch_list_remove);
        RecyclerView list = watchListTab();
        assertEquals(View.VISIBLE, list.getVisibility());
        // One row: movie 3, just added.
        assertEquals(1, list.getAdapter().getItemCount());

        toggleOnDetails("3", R.drawable.ic_quick_add);
        assertEquals(View.GONE, watchListTab().getVisibility());
    }

    @Test
    public void aRecommendationsMenuAddsThatMovieAndNotTheOneOnScreen() {
        Accounts.createVerifiedAccount("Lista Sugerida", Accounts.newEmail("watch"), Accounts.newPhone(), "segredo5");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class);
        intent.putExtra("Id", "3");
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        RecyclerView related = details.findViewById(R.id.rv_related);
        // Related cards arrive with the details reply; the wait is for at least one card to be
        // laid out.
        assertTrue(TestBackend.idleUntil(() -> related.getChildCount() > 0, Accounts.WAIT_MS));
        related.getChildAt(0).findViewById(R.id.ivMore).performClick();
        // The card's menu, whose first entry is "My list"
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(R.id.action_movie_card_watchlist, ((MenuItem) menu.getAdapter().getItem(0)).getItemId());
        // Clicks the first entry, "My list", for that card's movie.
        menu.performItemClick(null, 0, 0);
        // The reply's message is shown once the list has changed
        assertTrue(TestBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, Accounts.WAIT_MS));
        // The list now holds one movie, the related one.
        assertEquals(1, watchListTab().getAdapter().getItemCount());

        // The movie on screen is still not in the list
        MovieDetailsActivity again = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        assertTrue(TestBackend.idleUntil(() -> again.findViewById(R.id.lytParent).getVisibility() == View.VISIBLE, Accounts.WAIT_MS));
        assertEquals(R.drawable.ic_quick_add, shadowOf(((ImageView) again.findViewById(R.id.imgActionWatchList))
                .getDrawable()).getCreatedFromResId());
    }
}
