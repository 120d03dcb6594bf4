/*
 * Covers the genre catalog in two cases. With the backend's page size forced to one, a movie genre
 * fills the grid page by page, and a card opens that movie's details. An "auto" catalog of a genre
 * with no movies switches to a series adapter and opens series details. The page size is set on
 * the backend's private settings object, reached by reflection and cleared in a finally block.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.ShowAdapter;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GenreCatalogActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void catalogListsTheGenresMoviesPageByPageAndACardOpensItsDetails() throws Exception {
        // one title a page, so the two Action movies take two pages
        JsonObject settings = stubSettings();
        // This changes the settings object held by the running server, so the override applies to
        // every request until it is removed.
        settings.addProperty("page_size", 1);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreCatalogActivity.class)
                    .putExtra("content_type", "movies")
                    .putExtra("genre_id", 2)
                    .putExtra("title", "Action");
            GenreCatalogActivity activity = Robolectric.buildActivity(GenreCatalogActivity.class, intent).setup().get();
            RecyclerView grid = activity.findViewById(R.id.recyclerView);

            // two movies, newest first, plus the loading row
            assertTrue(TestBackend.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3
                    && grid.findViewHolderForAdapterPosition(1) != null, 15000));
            // Clicks the card's rootView, the view inside the item that opens details.
            grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rootView).performClick();
            TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(MovieDetailsActivity.class.getName(), opened.getComponent().getClassName());
            // Position 1 is the older of the two Action movies, whose id is 3.
            assertEquals("3", opened.getStringExtra("Id"));
        } finally {
            // Removing the key in finally keeps the one-per-page size from leaking into other
            // tests on the shared server, even when an assertion fails.
            settings.remove("page_size");
        }
    }

    @Test
    public void autoCatalogOfAGenreWithoutMoviesRetriesAsSeries() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreCatalogActivity.class)
                .putExtra("content_type", "auto")
                .putExtra("genre_id", 4)
                .putExtra("title", "Mystery");
        GenreCatalogActivity activity = Robolectric.buildActivity(GenreCatalogActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);

        // The grid's adapter becoming a ShowAdapter is how the test sees the switch to series; 15
        // 000 ms bounds both requests.
        assertTrue(TestBackend.idleUntil(() -> grid.getAdapter() instanceof ShowAdapter
                && grid.findViewHolderForAdapterPosition(0) != null, 15000));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rootView).performClick();
        // This wait's result is not asserted. A missing start shows up as a null intent and fails
        // on the next lines.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("Id"));
    }

    /**
     * Reads BackendServer's private settings field from the running server. Reflection returns the
     * object itself, so callers change what the server holds.
     */
    static JsonObject stubSettings() throws Exception {
        Field field = BackendServer.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (JsonObject) field.get(TestBackend.server());
    }
}
