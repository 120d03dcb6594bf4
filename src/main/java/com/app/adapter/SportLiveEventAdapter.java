/*
 * Shows live sport events in a RecyclerView, one row each, with a banner image and a label built
 * from a relative day name and a detail text. The adapter keeps its own copy of the event list.
 * submitData diffs that copy against a new list, matching items by sport id and comparing five
 * displayed fields, then swaps the list in and dispatches the changes. Row clicks go to the
 * registered listener with the row's current adapter position.
 */
package com.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemSport;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.RvOnClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SportLiveEventAdapter extends RecyclerView.Adapter<SportLiveEventAdapter.EventHolder> {

    private final Context context;
    /**
     * Owned copy, filled only by the constructor and submitData, so later changes to a caller's
     * list do not reach the rows until submitData is called.
     */
    private final ArrayList<ItemSport> items = new ArrayList<>();
    private RvOnClickListener clickListener;

    public SportLiveEventAdapter(Context context, ArrayList<ItemSport> data) {
        this.context = context;
        if (data != null) {
            this.items.addAll(data);
        }
    }

    @NonNull
    @Override
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sport_live_event, parent, false);
        return new EventHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        ItemSport item = items.get(position);
        ImageLoader.loadBanner(holder.imageEvent, item.getSportImage(), R.drawable.place_holder_show);

        String eventLabel = buildLabel(item);
        holder.tvEventLabel.setText(eventLabel);

        // The listener is read at click time, so one set after binding still receives clicks. The
        // binding position is used instead of the captured position because diff updates can move
        // a row without rebinding it.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void submitData(ArrayList<ItemSport> newData) {
        // Both lists are copied so the diff compares fixed snapshots. A null newData becomes an
        // empty list, which removes every row.
        final ArrayList<ItemSport> oldItems = new ArrayList<>(items);
        final ArrayList<ItemSport> sourceList = newData == null ? new ArrayList<>() : new ArrayList<>(newData);
        // detectMoves is true, so reordered items are dispatched as moves rather than as a removal
        // plus an insertion.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return sourceList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Items match by sport id, with null read as "", so two items whose ids are both
                // null count as the same item.
                return safe(oldItems.get(oldItemPosition).getSportId()).equals(safe(sourceList.get(newItemPosition).getSportId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ItemSport oldItem = oldItems.get(oldItemPosition);
                ItemSport newItem = sourceList.get(newItemPosition);
                // A difference in any of these five fields marks the item as changed, so its row
                // is rebound.
                return safe(oldItem.getSportName()).equals(safe(newItem.getSportName())) &&
                        safe(oldItem.getSportImage()).equals(safe(newItem.getSportImage())) &&
                        safe(oldItem.getSportDate()).equals(safe(newItem.getSportDate())) &&
                        safe(oldItem.getSportDuration()).equals(safe(newItem.getSportDuration())) &&
                        safe(oldItem.getSportCategory()).equals(safe(newItem.getSportCategory()));
            }
        }, true);
        // The new list must be in place before dispatching, because the dispatched notifications
        // make the RecyclerView read getItemCount and bind rows from items.
        items.clear();
        items.addAll(sourceList);
        diffResult.dispatchUpdatesTo(this);
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Falls back from duration to category to the sport menu string. For example, a date of today
     * with an empty duration and category "Futebol" gives "Hoje, Futebol".
     */
    private String buildLabel(ItemSport item) {
        String datePart = formatDateLabel(item.getSportDate());

        String detailPart = item.getSportDuration();
        if (TextUtils.isEmpty(detailPart)) {
            detailPart = item.getSportCategory();
        }
        if (TextUtils.isEmpty(detailPart)) {
            detailPart = context.getString(R.string.menu_sport);
        }

        return datePart + ", " + detailPart;
    }

    private String formatDateLabel(String dateValue) {
        // A missing date is shown as today. An unparseable date is shown as the raw text.
        if (TextUtils.isEmpty(dateValue)) {
            return "Hoje";
        }
        Date parsed = parseDate(dateValue);
        if (parsed == null) {
            return dateValue;
        }

        Calendar today = Calendar.getInstance();
        Calendar eventDay = Calendar.getInstance();
        eventDay.setTime(parsed);

        if (isSameDay(today, eventDay)) {
            return "Hoje";
        }

        Calendar tomorrow = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into January of the next year, so the tomorrow check also
        // works across a year end.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        if (isSameDay(tomorrow, eventDay)) {
            return "Amanha";
        }

        // Dates other than today or tomorrow, past ones included, are shown as the pt-BR
        // abbreviated weekday followed by a dot.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", new Locale("pt", "BR"));
        return dayFormat.format(parsed) + ".";
    }

    private boolean isSameDay(Calendar a, Calendar b) {
        // Compares calendar days in the default time zone and ignores the time of day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private Date parseDate(String value) {
        // The first pattern that parses wins. parse(String) ignores trailing text, so the
        // date-time patterns come before the date-only one to keep the time. Locale.US keeps
        // parsing independent of the device locale.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "dd/MM/yyyy",
                "dd-MM-yyyy"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing so a day-first date is not taken by a year-first pattern
                format.setLenient(false);
                Date parsed = format.parse(value);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }
        // Null makes formatDateLabel fall back to the raw string.
        return null;
    }

    private String safe(String value) {
        // Lets the diff compare nullable fields with equals without a null check at each call.
        return value == null ? "" : value;
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * view tree.
     */
    static class EventHolder extends RecyclerView.ViewHolder {
        private final ImageView imageEvent;
        private final TextView tvEventLabel;

        EventHolder(@NonNull View itemView) {
            super(itemView);
            imageEvent = itemView.findViewById(R.id.imageEvent);
            tvEventLabel = itemView.findViewById(R.id.tvEventLabel);
        }
    }
}
