/*
 * Binds show items to poster rows with a premium badge and, when enabled, a logo or fallback
 * title. The adapter keeps its own copy of the items. submitData swaps in a new copy and lets
 * DiffUtil work out row changes, matching rows by show id. getItemId derives stable ids from that
 * same show id, so RecyclerView keeps each view tied to its item across updates. A row click is
 * resolved to the holder's current position and passed, with the context and the registered
 * listener, to PopUpAds; with no listener set, clicks are ignored.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemShow;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.LogoViewBinder;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class HomeShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type reported; onCreateViewHolder ignores viewType and always inflates the
     * show row.
     */
    private static final int VIEW_TYPE_SHOW = 1002;

    private final Context mContext;
    /**
     * The adapter owns this list: the constructor and submitData copy elements into it, so later
     * edits to a caller's list do not reach the rows until submitData is called again.
     */
    private final ArrayList<ItemShow> dataList = new ArrayList<>();
    /**
     * Fixed at construction; when false, the logo and fallback title are hidden on every bind.
     */
    private final boolean showLogo;

    private RvOnClickListener clickListener;

    public HomeShowAdapter(Context mContext, ArrayList<ItemShow> list) {
        this(mContext, list, false);
    }

    /**
     * Stable ids are switched on here, before the adapter can have observers. A null list gives an
     * empty adapter.
     */
    public HomeShowAdapter(Context mContext, ArrayList<ItemShow> list, boolean showLogo) {
        this.mContext = mContext;
        setHasStableIds(true);
        this.showLogo = showLogo;
        if (list != null) dataList.addAll(list);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_show_item, parent, false);
        return new ItemRowHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemRowHolder.
        ItemRowHolder holder1 = (ItemRowHolder) holder;

        ItemShow item = dataList.get(position);
        loadPoster(item.getShowImage(), holder1.image, R.drawable.place_holder_show);
        // The layout may lack the scrim view, hence the null check. A recycled row is reset to
        // hidden and fully opaque, so a scrim state left by an earlier binding does not carry
        // over.
        if (holder1.bottomScrim != null) {
            holder1.bottomScrim.setVisibility(View.GONE);
            holder1.bottomScrim.setAlpha(1f);
        }

        if (showLogo) {
            LogoViewBinder.bind(holder1.ivLogo, holder1.tvTitleFallback,
                    item.getShowLogo(), item.getShowName(), false);
        } else {
            // Clearing the drawable and text, not just hiding the views, keeps a recycled row from
            // holding the previous item's logo or title.
            holder1.ivLogo.setVisibility(View.GONE);
            holder1.ivLogo.setImageDrawable(null);
            holder1.tvTitleFallback.setVisibility(View.GONE);
            holder1.tvTitleFallback.setText(null);
        }

        // Main click with check
        holder1.rootView.setOnClickListener(v -> {
            if (clickListener == null) return;

            // Get current position at click time
            int pos = holder1.getBindingAdapterPosition();
            // The position captured at bind time goes stale after inserts, moves or removals, so
            // it is read at click time instead. NO_POSITION means the holder is no longer tied to
            // an item, and the click is dropped.
            if (pos == RecyclerView.NO_POSITION) return;

            // Hand the click to the interstitial ad helper
            PopUpAds.showInterstitialAds(mContext, pos, clickListener);
        });

        // Set on each bind in both directions, because the holder may carry a badge from another
        // item.
        holder1.ivPremium.setVisibility(item.isPremium() ? View.VISIBLE : View.GONE);
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_SHOW;
    }

    @Override
    public long getItemId(int position) {
        // A position outside the list yields NO_ID rather than an index exception.
        if (position < 0 || position >= dataList.size()) {
            return RecyclerView.NO_ID;
        }
        String showId = safe(dataList.get(position).getShowId());
        if (!showId.isEmpty()) {
            // The string hash widens to a long, so two items with equal ids get equal item ids.
            return showId.hashCode();
        }
        // Without an id, name and position are combined. For example, name "News" at position 3
        // hashes "News:3", and a null name gives ":3". This id changes whenever the item changes
        // position.
        return (safe(dataList.get(position).getShowName()) + ":" + position).hashCode();
    }

    public void submitData(ArrayList<ItemShow> newDataList) {
        // The snapshot is taken before dataList is replaced, so the diff compares against the rows
        // currently shown. A null argument becomes an empty list, which removes every row.
        final ArrayList<ItemShow> oldList = new ArrayList<>(dataList);
        final ArrayList<ItemShow> updatedList = newDataList == null ? new ArrayList<>() : new ArrayList<>(newDataList);
        // Moves are detected (the true flag), so reordered items are reported as moves rather than
        // as removals plus inserts.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return updatedList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Identity is the show id. Null ids read as empty, so two items that both lack an
                // id match each other.
                return safe(oldList.get(oldItemPosition).getShowId())
                        .equals(safe(updatedList.get(newItemPosition).getShowId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ItemShow oldItem = oldList.get(oldItemPosition);
                ItemShow newItem = updatedList.get(newItemPosition);
                // Only name, image and premium flag are compared; a matched pair equal on all
                // three is not rebound.
                return safe(oldItem.getShowName()).equals(safe(newItem.getShowName()))
                        && safe(oldItem.getShowImage()).equals(safe(newItem.getShowImage()))
                        && oldItem.isPremium() == newItem.isPremium();
            }
        }, true);

        // The data is replaced before dispatching, so getItemCount and onBindViewHolder already
        // see the new list when RecyclerView handles the notifications.
        dataList.clear();
        dataList.addAll(updatedList);
        diffResult.dispatchUpdatesTo(HomeShowAdapter.this);
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Looks up the row views once per inflated view. bottomScrim may be null if the layout has no
     * such view.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView ivPremium;
        ImageView ivLogo;
        TextView tvTitleFallback;
        View bottomScrim;

        ConstraintLayout rootView;

        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            rootView = itemView.findViewById(R.id.rootView);
        }
    }

    /**
     * Hands the URL and placeholder resource to ImageLoader for this row's image view.
     */
    private void loadPoster(String imageUrl, ImageView imageView, int placeholderRes) {
        ImageLoader.loadPoster(imageView, imageUrl, placeholderRes);
    }

    /**
     * Maps null to empty, so ids and comparisons never call hashCode or equals on null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

}
