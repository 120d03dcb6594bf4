/*
 * Robolectric tests for the movie details rows: cast, info chips, recommendation posters and the
 * top-ten row. Each test builds an adapter over a small list, shows it through RowHost and checks
 * bound text, visibility or taps. The tap checks compare the positions passed to the click
 * listener or the overflow listener.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemActor;
import com.app.item.ItemMovie;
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
public class MovieDetailsRowAdaptersTest {

    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // A global flag reset before each test so that its value does not carry over between
        // tests.
        Constant.isInterstitial = false;
        activity = RowHost.activity();
    }

    @Test
    public void castRowShowsNamesAndATapReachesTheListener() {
        ItemActor actor = new ItemActor();
        actor.setActorId("3");
        actor.setActorName("Ana Lima");
        ActorDirectorAdapter adapter = new ActorDirectorAdapter(activity, new ArrayList<>(Arrays.asList(actor)));
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Ana Lima", ((TextView) RowHost.row(rv, 0).findViewById(R.id.text)).getText().toString());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList(0), clicks);
    }

    @Test
    public void infoRowShowsTheRatingAsAChipAndDotsBeforeTheRest() {
        // The first entry is treated as the rating chip and has no dot. Each later entry, such as
        // "2024" at position 1, is preceded by a visible dot.
        RecyclerView rv = RowHost.show(activity, new InfoAdapter(new ArrayList<>(Arrays.asList("A14", "2024", "2h 5m"))));

        assertEquals(View.GONE, RowHost.row(rv, 0).findViewById(R.id.ivDot).getVisibility());
        assertEquals("2024", ((TextView) RowHost.row(rv, 1).findViewById(R.id.tvInfoName)).getText().toString());
        assertEquals(View.VISIBLE, RowHost.row(rv, 1).findViewById(R.id.ivDot).getVisibility());
    }

    @Test
    public void recommendationPostersReportTapsAndOverflow() {
        MoviePosterAdapter adapter = new MoviePosterAdapter(new ArrayList<>(Arrays.asList(movie("1"), movie("2"))),
                R.layout.row_movie_recommend_item, false);
        List<Integer> overflow = new ArrayList<>();
        adapter.setOnItemClickListener(clicks::add);
        // The overflow listener also receives the anchor view, but only the position is recorded.
        adapter.setOnOverflowClickListener((anchor, position) -> overflow.add(position));
        RecyclerView rv = RowHost.show(activity, adapter);

        // A tap on row 1 and a tap on row 0's more icon must reach separate listeners: the row tap
        // gives [1] and the overflow tap gives [0].
        RowHost.row(rv, 1).performClick();
        RowHost.row(rv, 0).findViewById(R.id.ivMore).performClick();
        assertEquals(Arrays.asList(1), clicks);
        assertEquals(Arrays.asList(0), overflow);
    }

    @Test
    public void topTenRowRanksFromOneAndReportsTaps() {
        MovieTop10Adapter adapter = new MovieTop10Adapter(activity, new ArrayList<>(Arrays.asList(movie("1"), movie("2"))));
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        // Ranks count from one, so the movie at position 1 shows "2".
        assertEquals("2", ((TextView) RowHost.row(rv, 1).findViewById(R.id.tvRank)).getText().toString());
        RowHost.row(rv, 1).performClick();
        assertEquals(Arrays.asList(1), clicks);
    }

    private static ItemMovie movie(String id) {
        ItemMovie movie = new ItemMovie();
        movie.setMovieId(id);
        movie.setMovieName("Movie " + id);
        return movie;
    }
}
