/*
 * Robolectric tests for the live-TV adapters: category pills, channel cards and chat rows. Each
 * adapter gets its items through its own setter before the list is laid out by RowHost. The tests
 * check the bound text and that each tap reaches the matching listener method. One test also
 * switches games-day mode off and on to check that a card rebinds its views.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveCategoryItem;
import com.app.item.LiveChannelItem;
import com.app.item.LiveChatMessage;
import com.app.truefutv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveRowAdaptersTest {

    @Test
    public void categoryPillsShowCountsAndReportTaps() {
        Activity activity = RowHost.activity();
        LiveCategoryItem news = new LiveCategoryItem();
        news.setCategoryId("4");
        news.setCategoryName("Notícias");
        news.setChannelCount(12);
        LiveCategoryPillAdapter adapter = new LiveCategoryPillAdapter();
        adapter.setItems(new ArrayList<>(Arrays.asList(news)));
        List<Integer> tapped = new ArrayList<>();
        adapter.setOnCategoryClickListener((item, position) -> tapped.add(position));
        RecyclerView rv = RowHost.show(activity, adapter);

        TextView pill = RowHost.row(rv, 0).findViewById(R.id.tvCategoryPill);
        // The pill joins the category name and its channel count with a space: "Notícias" and 12
        // give "Notícias 12".
        assertEquals("Notícias 12", pill.getText().toString());
        pill.performClick();
        assertEquals(Arrays.asList(0), tapped);
    }

    @Test
    public void channelCardsShowTheChannelAndReportCardAndWatchTaps() {
        Activity activity = RowHost.activity();
        LiveChannelItem channel = new LiveChannelItem();
        channel.setChannelId("c1");
        channel.setChannelName("Canal Um");
        LiveChannelRowAdapter adapter = new LiveChannelRowAdapter();
        adapter.setItems(new ArrayList<>(Arrays.asList(channel)));
        List<String> actions = new ArrayList<>();
        adapter.setOnChannelActionListener(new LiveChannelRowAdapter.OnChannelActionListener() {
            @Override
            public void onChannelClick(LiveChannelItem item) {
                actions.add("card:" + item.getChannelId());
            }

            @Override
            public void onWatchNowClick(LiveChannelItem item) {
                actions.add("watch:" + item.getChannelId());
            }
        });
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Canal Um", ((TextView) RowHost.row(rv, 0).findViewById(R.id.tvChannelName)).getText().toString());
        // A tap on the card and a tap on its watch button go to separate listener methods,
        // recorded here in that order.
        RowHost.row(rv, 0).performClick();
        RowHost.row(rv, 0).findViewById(R.id.btnWatchNow).performClick();
        assertEquals(Arrays.asList("card:c1", "watch:c1"), actions);

        // a card shown as a games-day event card gets its programme title and logo back as a channel card
        channel.setTvEvent(true);
        channel.setLogoUrl("https://example.invalid/logo.png");
        adapter.setGamesDayMode(true);
        RowHost.relayout(rv);
        // With games-day mode on, this event card hides its program title. Switching the mode off
        // and relaying out must show both the title and the logo again.
        assertEquals(View.GONE, RowHost.row(rv, 0).findViewById(R.id.tvProgramTitle).getVisibility());
        adapter.setGamesDayMode(false);
        RowHost.relayout(rv);
        assertEquals(View.VISIBLE, RowHost.row(rv, 0).findViewById(R.id.tvProgramTitle).getVisibility());
        assertEquals(View.VISIBLE, RowHost.row(rv, 0).findViewById(R.id.ivChannelLogo).getVisibility());
    }

    @Test
    public void chatRowsShowTheUserAndMessage() {
        Activity activity = RowHost.activity();
        LiveChatAdapter adapter = new LiveChatAdapter();
        // Messages go in through submitMessages before the list is shown, so the first layout
        // binds them.
        adapter.submitMessages(Arrays.asList(new LiveChatMessage("m1", "Bia", "Golaço!", "B", "#FF8800", true, "")));
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Bia", ((TextView) RowHost.row(rv, 0).findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("Golaço!", ((TextView) RowHost.row(rv, 0).findViewById(R.id.tvMessage)).getText().toString());
        // The test expects this message's badge level to read "#1".
        assertEquals("#1", ((TextView) RowHost.row(rv, 0).findViewById(R.id.tvBadgeLevel)).getText().toString());
    }
}
