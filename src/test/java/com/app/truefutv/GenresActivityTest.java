/*
 * Opens the genre list, switches it to series and taps the first genre, checking that the catalog
 * intent asks for series of genre 1. The catalog built from that intent is then loaded, and its
 * first card must open the series details with id 2.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenresActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void seriesToggleOpensTheGenreCatalogOfSeries() {
        GenresActivity genres = Robolectric.buildActivity(GenresActivity.class).setup().get();
        RecyclerView genreList = genres.findViewById(R.id.recyclerView);
        // Six genres are expected, and the first holder must be bound before it can be clicked.
        assertTrue(TestBackend.idleUntil(() -> genreList.getAdapter() != null && genreList.getAdapter().getItemCount() == 6
                && genreList.findViewHolderForAdapterPosition(0) != null, 15000));

        // The toggle is pressed before the genre tap, and the next intent must carry content_type
        // "series".
        genres.findViewById(R.id.btnGenresSeries).performClick();
        genreList.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestBackend.idleUntil(() -> shadowOf(genres).peekNextStartedActivity() != null, 5000);
        Intent catalogIntent = shadowOf(genres).getNextStartedActivity();
        assertEquals("series", catalogIntent.getStringExtra("content_type"));
        // The default 0 would fail here if the extra were missing.
        assertEquals(1, catalogIntent.getIntExtra("genre_id", 0));

        // Drama holds two series, newest first: City of Echoes (2), Northern Lights (1)
        GenreCatalogActivity catalog = Robolectric.buildActivity(GenreCatalogActivity.class, catalogIntent).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.recyclerView);
        // Three items are the two series plus the loading row.
        assertTrue(TestBackend.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3
                && grid.findViewHolderForAdapterPosition(0) != null, 15000));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rootView).performClick();
        TestBackend.idleUntil(() -> shadowOf(catalog).peekNextStartedActivity() != null, 5000);
        Intent opened = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("Id"));
    }
}
