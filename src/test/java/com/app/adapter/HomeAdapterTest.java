/*
 * Robolectric tests for the home screen adapter. Each home section becomes a row whose inner card
 * list uses an adapter chosen by the section and its cards. Tapping a card starts the details
 * screen for the card's content type, with the id and image as extras. The tests also check when
 * the More link appears and what it reports, how sections are sorted, and that top-ten ranks
 * follow positions after new data is submitted.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TVDetailsActivity;
import com.app.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAdapterTest {

    @Before
    public void noInterstitials() {
        // A global flag reset before each test so that its value does not carry over between
        // tests.
        Constant.isInterstitial = false;
    }

    @Test
    public void eachSectionBindsItsRowAndACardTapOpensTheDetailsOfItsType() {
        Activity activity = RowHost.activity();
        ArrayList<ItemHome> sections = new ArrayList<>();
        // A home id of -1 marks a built-in section. The first one, of type Recent with a banner
        // card, is expected to use HomeContentAdapter.
        sections.add(section("-1", "Continue assistindo", "Recent", content("m1", "Movie", "Recent", "banner")));
        sections.add(section("-1", "Em breve", "Movie", content("m2", "Movie", "Movie", "poster")));
        sections.add(section("7", "Séries", "Shows", content("s1", "Shows", "Shows", "poster")));
        sections.add(section("8", "Esportes", "Sports", content("sp1", "Sports", "Sports", "poster")));
        sections.add(section("9", "Canais", "LiveTV", content("tv1", "LiveTV", "LiveTV", "poster")));
        // This section's type is Movie, but its banner card holds a show. The expected adapter is
        // HomeContentAdapter, and the tap must open the show screen: the screen follows the card's
        // video type, not the section type.
        sections.add(section("10", "Destaques", "Movie", content("s2", "Shows", "Shows", "banner")));
        RecyclerView rv = RowHost.show(activity, new HomeAdapter(activity, sections));

        // The three arrays line up by section index. Entry i gives the expected card adapter, the
        // screen started and the id for section i.
        Class<?>[] rowAdapters = {HomeContentAdapter.class, HomeMovieAdapter.class, HomeShowAdapter.class,
                HomeSportAdapter.class, HomeTVAdapter.class, HomeContentAdapter.class};
        Class<?>[] screens = {MovieDetailsActivity.class, MovieDetailsActivity.class, ShowDetailsActivity.class,
                SportDetailsActivity.class, TVDetailsActivity.class, ShowDetailsActivity.class};
        String[] ids = {"m1", "m2", "s1", "sp1", "tv1", "s2"};
        for (int i = 0; i < sections.size(); i++) {
            View row = RowHost.row(rv, i);
            assertEquals(sections.get(i).getHomeTitle(), ((android.widget.TextView) row.findViewById(R.id.tvHomeTitle)).getText().toString());
            RecyclerView cards = row.findViewById(R.id.rvHomeContent);
            assertEquals(rowAdapters[i], cards.getAdapter().getClass());

            RowHost.row(cards, 0).performClick();

            // Each tap starts one activity, and taking it here clears it so the next section's
            // check sees only its own tap.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(ids[i], started.getStringExtra("Id"));
            // content() sets the image to "img_" plus the id, so this checks that the image URL is
            // passed through unchanged.
            assertEquals("img_" + ids[i], started.getStringExtra("pref_image"));
        }
    }

    @Test
    public void moreReportsTheSectionIndexAndBuiltInRowsOfferNone() {
        Activity activity = RowHost.activity();
        ArrayList<ItemHome> sections = new ArrayList<>();
        sections.add(section("-1", "Continue assistindo", "Recent", content("m1", "Movie", "Recent", "banner")));
        sections.add(section("12", "Top filmes", "Movie", content("m2", "Movie", "Movie", "poster")));
        HomeAdapter adapter = new HomeAdapter(activity, sections);
        List<Integer> clicks = new ArrayList<>();
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        // The built-in -1 section hides its More link. A normal section reports its own index (1
        // here) to the listener.
        assertEquals(View.GONE, RowHost.row(rv, 0).findViewById(R.id.tvHomeMore).getVisibility());
        RowHost.row(rv, 1).findViewById(R.id.tvHomeMore).performClick();

        assertEquals(Arrays.asList(1), clicks);
    }

    @Test
    public void sortSectionsForDisplayOrdersByDisplayOrderAndKeepsTiesInPlace() {
        ArrayList<ItemHome> sections = new ArrayList<>();
        // The display orders 300, 0, 100, 100 and 10 must sort to b(0), e(10), c(100), d(100),
        // a(300). c stays before d because their orders are equal and c came first.
        for (Object[] entry : new Object[][]{{"a", 300}, {"b", 0}, {"c", 100}, {"d", 100}, {"e", 10}}) {
            ItemHome home = section((String) entry[0], "", "Movie");
            home.setDisplayOrder((Integer) entry[1]);
            sections.add(home);
        }

        HomeAdapter.sortSectionsForDisplay(sections);

        StringBuilder order = new StringBuilder();
        for (ItemHome home : sections) {
            order.append(home.getHomeId());
        }
        assertEquals("becda", order.toString());
    }

    @Test
    public void topTenRanksFollowTheOrderWhenATitleIsAddedAbove() {
        Activity activity = RowHost.activity();
        // The row starts with titles 1 and 2. Title 9 is then submitted above them, which shifts
        // both down one place.
        HomeContentAdapter adapter = new HomeContentAdapter(activity, new ArrayList<>(Arrays.asList(
                content("1", "Movies", "Movie", "poster"), content("2", "Movies", "Movie", "poster"))), false, true);
        RecyclerView rv = RowHost.show(activity, adapter);

        adapter.submitData(new ArrayList<>(Arrays.asList(content("9", "Movies", "Movie", "poster"),
                content("1", "Movies", "Movie", "poster"), content("2", "Movies", "Movie", "poster"))));
        RowHost.relayout(rv);

        // Ranks must follow the position (position + 1), so the moved titles now show 2 and 3
        // instead of keeping 1 and 2.
        for (int position = 0; position < 3; position++) {
            assertEquals(String.valueOf(position + 1),
                    ((TextView) RowHost.row(rv, position).findViewById(R.id.tvRank)).getText().toString());
        }
    }

    /**
     * Builds a section with the given id, title, type and cards; the test reads the title back
     * from each row.
     */
    private static ItemHome section(String id, String title, String type, ItemHomeContent... contents) {
        ItemHome home = new ItemHome();
        home.setHomeId(id);
        home.setHomeTitle(title);
        home.setHomeType(type);
        home.setItemHomeContents(new ArrayList<>(Arrays.asList(contents)));
        return home;
    }

    /**
     * Builds one card whose title and image both come from the id; the details intent is checked
     * against the image.
     */
    private static ItemHomeContent content(String id, String videoType, String homeType, String cardStyle) {
        ItemHomeContent content = new ItemHomeContent();
        content.setVideoId(id);
        content.setVideoTitle("Title " + id);
        content.setVideoImage("img_" + id);
        content.setVideoType(videoType);
        content.setHomeType(homeType);
        content.setCardStyle(cardStyle);
        return content;
    }
}
