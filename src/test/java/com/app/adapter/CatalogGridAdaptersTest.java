/*
 * Robolectric tests for the movie, show and sport grid adapters, each shown in a RecyclerView
 * through RowHost. The tests check that tiles bind their data and that a tap reaches the listener
 * with its position. A trailing loading row sits after the items, and hideHeader or
 * setLoadMoreEnabled(false) hides its spinner after a relayout. The last test shows that the sport
 * adapter keeps its own copy of the list and picks up changes only through submitData.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemMovie;
import com.app.item.ItemShow;
import com.app.item.ItemSport;
import com.app.truefutv.R;
import com.app.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogGridAdaptersTest {

    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // This is a global flag, so it is reset before each test to keep state from leaking
        // between tests.
        Constant.isInterstitial = false;
        activity = RowHost.activity();
    }

    @Test
    public void movieGridBindsPostersAndATrailingLoadingRow() {
        ItemMovie movie = new ItemMovie();
        movie.setMovieId("5");
        movie.setPremium(true);
        // A blank movie fills position 0, so the premium movie sits at position 1. The premium
        // badge and the click must use that position.
        MovieAdapter adapter = new MovieAdapter(activity, new ArrayList<>(Arrays.asList(new ItemMovie(), movie)));
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals(View.VISIBLE, RowHost.row(rv, 1).findViewById(R.id.ivPremium).getVisibility());
        RowHost.row(rv, 1).performClick();
        assertEquals(Arrays.asList(1), clicks);
        // Two movies fill positions 0 and 1, so position 2 is the trailing loading row, which has
        // view type 0.
        assertEquals(0, adapter.getItemViewType(2));
        adapter.hideHeader();
        RowHost.relayout(rv);
        // The loading row stays in place after hideHeader; only its progress bar turns GONE once
        // the rows are bound again.
        assertEquals(View.GONE, RowHost.row(rv, 2).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void showGridBindsPostersAndATrailingLoadingRow() {
        ItemShow show = new ItemShow();
        show.setShowId("9");
        show.setPremium(true);
        ShowAdapter adapter = new ShowAdapter(activity, new ArrayList<>(Arrays.asList(show)));
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals(View.VISIBLE, RowHost.row(rv, 0).findViewById(R.id.ivPremium).getVisibility());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList(0), clicks);
        // One show fills position 0, so the loading row is at position 1.
        assertEquals(0, adapter.getItemViewType(1));
        adapter.hideHeader();
        RowHost.relayout(rv);
        assertEquals(View.GONE, RowHost.row(rv, 1).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void sportGridBindsTilesAndItsLoadingRowFollowsLoadMore() {
        SportAdapter adapter = new SportAdapter(activity, new ArrayList<>(Arrays.asList(sport("1", "Final"))));
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Final", ((TextView) RowHost.row(rv, 0).findViewById(R.id.text)).getText().toString());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList(0), clicks);
        // The sport grid's spinner follows the load-more switch rather than hideHeader.
        adapter.setLoadMoreEnabled(false);
        RowHost.relayout(rv);
        assertEquals(View.GONE, RowHost.row(rv, 1).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void sportAdapterCopiesItsListSoARefilledListIsDiffedOnSubmit() {
        ArrayList<ItemSport> list = new ArrayList<>(Arrays.asList(sport("1", "Final")));
        SportAdapter adapter = new SportAdapter(activity, list);
        RecyclerView rv = RowHost.show(activity, adapter);

        // The list is changed after the adapter was built. The count stays 2 (one sport plus the
        // loading row), which shows the adapter copied the list.
        list.add(sport("2", "Semifinal"));
        assertEquals(2, adapter.getItemCount());

        // Submitting the grown list diffs it against the copy. That gives two sports plus the
        // loading row, 3 in all, with the new one bound at position 1.
        adapter.submitData(list);
        RowHost.relayout(rv);
        assertEquals(3, adapter.getItemCount());
        assertEquals("Semifinal", ((TextView) RowHost.row(rv, 1).findViewById(R.id.text)).getText().toString());
    }

    private static ItemSport sport(String id, String name) {
        ItemSport sport = new ItemSport();
        sport.setSportId(id);
        sport.setSportName(name);
        return sport;
    }
}
