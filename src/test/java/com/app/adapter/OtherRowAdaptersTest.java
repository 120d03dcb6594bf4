/*
 * Robolectric tests for the remaining list adapters: notification history, settings, live sport
 * events, languages and profile cards. Each test builds an adapter over one or two items, shows it
 * through RowHost, and checks bound text or visibility. Where there is a listener, the test also
 * checks that a tap reaches it with the expected position or object.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemNotificationHistory;
import com.app.item.ItemSport;
import com.app.item.ProfileCardItem;
import com.app.item.SettingEntry;
import com.app.truefutv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherRowAdaptersTest {

    @Test
    public void notificationHistoryRowsShowTitleTypeAndUnreadDot() {
        Activity activity = RowHost.activity();
        ItemNotificationHistory item = new ItemNotificationHistory();
        item.setId("n1");
        item.setTitle("Novo filme");
        item.setMessage("Já disponível");
        // A post type of "Movies" is expected to show as "Filmes" at the start of the meta line,
        // before the time received.
        item.setPostType("Movies");
        // The read state is never set, so the unread dot is expected to be visible.
        item.setReceivedAt(System.currentTimeMillis());
        NotificationHistoryAdapter adapter = new NotificationHistoryAdapter(activity, new ArrayList<>(Arrays.asList(item)));
        List<Integer> tapped = new ArrayList<>();
        adapter.setOnItemClickListener(tapped::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        View row = RowHost.row(rv, 0);
        assertEquals("Novo filme", ((TextView) row.findViewById(R.id.tvNotificationTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvNotificationMeta)).getText().toString().startsWith("Filmes"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewUnreadDot).getVisibility());
        row.performClick();
        assertEquals(Arrays.asList(0), tapped);
    }

    @Test
    public void settingRowsShowHeadersAndReportTheTappedEntry() {
        Activity activity = RowHost.activity();
        List<SettingEntry> tapped = new ArrayList<>();
        SettingEntryAdapter adapter = new SettingEntryAdapter(tapped::add);
        SettingEntry logout = SettingEntry.row(18, "Sair", R.drawable.place_holder_show, true);
        // A header entry and a normal row are submitted together. The header binds its own title
        // view, so the row sits at position 1.
        adapter.submit(Arrays.asList(SettingEntry.header("Conta"), logout));
        RecyclerView rv = RowHost.show(activity, adapter);

        assertEquals("Conta", ((TextView) RowHost.row(rv, 0).findViewById(R.id.tvSettingHeader)).getText().toString());
        assertEquals("Sair", ((TextView) RowHost.row(rv, 1).findViewById(R.id.settingTitle)).getText().toString());
        RowHost.row(rv, 1).performClick();
        // The settings listener receives the entry object itself, not its position.
        assertEquals(Arrays.asList(logout), tapped);
    }

    @Test
    public void liveEventCardsShowALabelAndReportTaps() {
        Activity activity = RowHost.activity();
        ItemSport event = new ItemSport();
        event.setSportId("e1");
        event.setSportName("Final");
        event.setSportCategory("Futebol");
        SportLiveEventAdapter adapter = new SportLiveEventAdapter(activity, new ArrayList<>(Arrays.asList(event)));
        List<Integer> tapped = new ArrayList<>();
        adapter.setOnItemClickListener(tapped::add);
        RecyclerView rv = RowHost.show(activity, adapter);

        // Only a non-empty label is required, whatever text the adapter picks for this event.
        assertTrue(!((TextView) RowHost.row(rv, 0).findViewById(R.id.tvEventLabel)).getText().toString().isEmpty());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList(0), tapped);
    }

    @Test
    public void languageAndProfileRowsBindTheirLayouts() {
        Activity activity = RowHost.activity();
        List<String> chosen = new ArrayList<>();
        // The original badge is expected visible for an item built with its first flag true and
        // its second false. A tap reports the language name.
        LanguageAdapter languages = new LanguageAdapter(
                Arrays.asList(new LanguageAdapter.LanguageItem("Português", "pt", true, false)), 0,
                (position, language) -> chosen.add(language.getName()));
        RecyclerView rv = RowHost.show(activity, languages);
        assertEquals(View.VISIBLE, RowHost.row(rv, 0).findViewById(R.id.badge_original).getVisibility());
        RowHost.row(rv, 0).performClick();
        assertEquals(Arrays.asList("Português"), chosen);

        ProfileCardAdapter profiles = new ProfileCardAdapter();
        profiles.submit(Arrays.asList(new ProfileCardItem("Maria", "Plano Premium", "Ativo", "")));
        // The same RecyclerView variable is reused for a new host showing the profile cards.
        rv = RowHost.show(activity, profiles);
        assertEquals("Maria", ((TextView) RowHost.row(rv, 0).findViewById(R.id.profileCardName)).getText().toString());
    }
}
