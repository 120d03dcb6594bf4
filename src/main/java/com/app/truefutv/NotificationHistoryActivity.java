/*
 * Shows the stored notification history in a vertical list, read again from
 * NotificationHistoryStore each time the screen resumes, with an empty-state view when there is
 * nothing to show. Tapping a row marks it opened both in the store and in memory, redraws that
 * row, then lets NotificationContentRouter open its content.
 */
package com.app.truefutv;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.NotificationHistoryAdapter;
import com.app.item.ItemNotificationHistory;
import com.app.util.IsRTL;
import com.app.util.NotificationContentRouter;
import com.app.util.NotificationHistoryStore;
import com.app.util.StatusBarUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class NotificationHistoryActivity extends BaseActivity {

    /**
     * Shared with the adapter by reference; reloadData clears and refills this same list, so the
     * adapter never needs a new instance.
     */
    private final ArrayList<ItemNotificationHistory> historyItems = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private NotificationHistoryAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarGradiant(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);
        IsRTL.ifSupported(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.home_notification));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.rvNotificationHistory);
        emptyView = findViewById(R.id.lytEmptyNotifications);

        recyclerView.setHasFixedSize(true);
        // No item animator, so notifyItemChanged redraws a tapped row without a change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new NotificationHistoryAdapter(this, historyItems);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(position -> {
            // Ignores positions outside the current list, which can happen if a click arrives for
            // a row that no longer exists.
            if (position < 0 || position >= historyItems.size()) {
                return;
            }

            ItemNotificationHistory item = historyItems.get(position);
            // The store is updated before the in-memory item so the opened state survives the next
            // reload from onResume.
            NotificationHistoryStore.markAsOpened(this, item);
            item.setOpened(true);
            adapter.notifyItemChanged(position);
            NotificationContentRouter.openFromHistory(this, item);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up entries added or changed while another screen was in front,
        // including content opened from a row.
        reloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadData() {
        historyItems.clear();
        historyItems.addAll(NotificationHistoryStore.getHistory(this));
        // The whole list was replaced, so a full refresh is used instead of per-item
        // notifications.
        adapter.notifyDataSetChanged();

        boolean empty = historyItems.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
