/*
 * Robolectric tests for the genre grid and genre shortcut adapters. The genre grid places an
 * inline ad slot after five genres and must then report taps with the adapter position that
 * follows it. Shortcut cards show their label and hand the tapped item itself to the listener.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemGenre;
import com.app.truefutv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenreRowAdaptersTest {

    @Test
    public void genreGridPutsAnAdSlotAfterFiveGenresAndReportsGenreTaps() {
        Activity activity = RowHost.activity();
        ArrayList<ItemGenre> genres = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            ItemGenre genre = new ItemGenre();
            genre.setGenreId(String.valueOf(i));
            genre.setGenreName("Genre " + i);
            genres.add(genre);
        }
        GenreMenuAdapter adapter = new GenreMenuAdapter(activity, new ArrayList<>());
        // Six genres are loaded with the flag set to true, the case in which the test expects an
        // inline ad slot to be inserted.
        adapter.setItems(genres, true);
        List<String> tapped = new ArrayList<>();
        adapter.setOnGenreClickListener((genre, position) -> tapped.add(genre.getGenreName() + "@" + position));
        RecyclerView rv = RowHost.show(activity, adapter);

        // Genres 1 to 5 fill positions 0 to 4 and the ad takes position 5. That pushes genre 6 to
        // position 6, and the listener receives that adapter position.
        assertTrue(adapter.isInlineAdPosition(5));
        RowHost.row(rv, 6).performClick();
        assertEquals(Arrays.asList("Genre 6@6"), tapped);
    }

    @Test
    public void shortcutCardsShowTheirLabelAndReportTheItem() {
        Activity activity = RowHost.activity();
        // Only the label is checked on screen; the tap must pass back this same object.
        CatalogSubmenuItem item = new CatalogSubmenuItem("Ação", "genre", "28", "", "poster", "movie", 28);
        GenreShortcutAdapter adapter = new GenreShortcutAdapter(activity, new ArrayList<>(Arrays.asList(item)));
        List<CatalogSubmenuItem> tapped = new ArrayList<>();
        adapter.setOnShortcutClickListener(tapped::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Ação", ((TextView) RowHost.row(rv, 0).findViewById(R.id.textShortcutTitle)).getText().toString());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList(item), tapped);
    }
}
