/*
 * Adapts a list of home-screen items into RecyclerView cards of five kinds: movie, show, banner,
 * recent and ranked top-10. getItemViewType picks the kind from the top-10 flag, the item's
 * homeType and its cardStyle. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back to that kind to fill it. Binding loads images through
 * ImageLoader, shows either a badge tag or a premium icon, and sends clicks to
 * PopUpAds.showInterstitialAds with the row's current position and the listener. The adapter keeps
 * its own copy of the items, replaced by submitData through a DiffUtil pass, and onViewRecycled
 * clears per-row state so reused views do not show stale content.
 */
package com.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemHomeContent;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class HomeContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemHomeContent> dataList;
    private final boolean isHomeMore;
    /**
     * Not final because setTop10Mode can switch it later, which changes the view type of every row
     * at once.
     */
    private boolean isTop10;
    /**
     * Stays null until setOnItemClickListener is called. The click lambdas read this field when
     * the click happens, so a listener set after binding still reaches rows that are already on
     * screen.
     */
    private RvOnClickListener clickListener;

    /**
     * These values only need to be distinct. onCreateViewHolder treats any value other than SHOW,
     * RECENT, BANNER and TOP10 as a movie card.
     */
    private final int VIEW_TYPE_MOVIE = 0;
    private final int VIEW_TYPE_SHOW = 1;
    private final int VIEW_TYPE_RECENT = 2;
    private final int VIEW_TYPE_BANNER = 3;
    private final int VIEW_TYPE_TOP10 = 4;

    public HomeContentAdapter(Context serviceContext, ArrayList<ItemHomeContent> dataItems, boolean isHomeMore) {
        this(serviceContext, dataItems, isHomeMore, false);
    }

    public HomeContentAdapter(Context serviceContext, ArrayList<ItemHomeContent> dataItems, boolean isHomeMore, boolean isTop10Mode) {
        // The list is copied, so later changes to the caller's list do not reach the adapter. A
        // null argument becomes an empty list, so dataList is never null. The copy is shallow, and
        // the item objects themselves are still shared with the caller.
        this.dataList = dataItems == null ? new ArrayList<>() : new ArrayList<>(dataItems);
        this.mContext = serviceContext;
        this.isHomeMore = isHomeMore;
        this.isTop10 = isTop10Mode;
    }

    @Override
    public int getItemViewType(int position) {
        ItemHomeContent item = dataList.get(position);
        // In top-10 mode every row uses the ranked card, whatever its homeType or cardStyle.
        if (isTop10) return VIEW_TYPE_TOP10;
        // Only an exact, case-sensitive "Recent" selects the recent card. The check runs before
        // the banner check, so a Recent item with a banner card style still gets the recent card.
        if ("Recent".equals(item.getHomeType())) {
            return VIEW_TYPE_RECENT;
        }
        // Calling equalsIgnoreCase on the literal means a null cardStyle simply fails the check
        // instead of throwing.
        if ("banner".equalsIgnoreCase(item.getCardStyle())) {
            return VIEW_TYPE_BANNER;
        }

        // Live TV, sports and shows all use the show card; everything else uses the movie card
        switch (safe(item.getHomeType())) {
            case "LiveTV":
            case "Sports":
            case "Shows":
                return VIEW_TYPE_SHOW;
            default:
                break;
        }

        // This is reached for a null or unlisted homeType. safe() turns null into "" before the
        // switch, because a switch on a null String throws NullPointerException.
        return VIEW_TYPE_MOVIE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type has its own layout and holder class. onBindViewHolder casts by view type
        // and onViewRecycled checks by class, so all three must stay in step whenever a type is
        // added.
        if (viewType == VIEW_TYPE_SHOW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_item, parent, false);
            return new ShowItemRowHolder(v);
        } else if (viewType == VIEW_TYPE_RECENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_recent_item, parent, false);
            return new RecentItemRowHolder(v);
        } else if (viewType == VIEW_TYPE_BANNER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_banner_item, parent, false);
            return new BannerItemRowHolder(v);
        } else if (viewType == VIEW_TYPE_TOP10) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_top10_item, parent, false);
            return new Top10ItemRowHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_movie_item, parent, false);
            return new MovieItemRowHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // holder.getItemViewType() is the type the holder was created with, so each cast below
        // matches its class. Every branch resets the container first, because holders are reused
        // across items and kinds of content.
        if (holder.getItemViewType() == VIEW_TYPE_TOP10) {

            Top10ItemRowHolder holder1 = (Top10ItemRowHolder) holder;
            ItemHomeContent item = dataList.get(position);
            resetContainerState(holder1.rootLayout);
            // The rank is position plus one, so the first row shows "1". Because the rank depends
            // on position, areContentsTheSame reports a top-10 row that moved as changed, which
            // gets its rank redrawn.
            holder1.tvRank.setText(String.valueOf(position + 1));
            loadPoster(item.getVideoImage(), holder1.image, R.drawable.place_holder_movie);
            holder1.ivMore.setVisibility(View.VISIBLE);
            // The position is read with getBindingAdapterPosition when the click happens, not
            // captured at bind time. It therefore stays correct after insertions or removals, but
            // it can be RecyclerView.NO_POSITION while the row is being removed.
            holder1.rootLayout.setOnClickListener(v -> PopUpAds.showInterstitialAds(mContext, holder1.getBindingAdapterPosition(), clickListener));
            // The touch and focus listeners are installed again on each bind, and each new one
            // replaces the previous listener of that kind on the view.
            attachScaleInteraction(holder1.rootLayout);
            // The premium icon appears only when the item is premium and no tag is shown. For
            // example, a premium item with badge "NEW" shows the tag and hides the icon. A premium
            // item with badge "16" gets no tag, because that badge looks like a rating, so the
            // icon shows.
            boolean hasThumbTag = bindThumbTag(holder1.tvThumbTag, item);
            holder1.ivPremium.setVisibility(item.isPremium() && !hasThumbTag ? View.VISIBLE : View.GONE);
        } else if (holder.getItemViewType() == VIEW_TYPE_MOVIE) {
            final MovieItemRowHolder holder1 = (MovieItemRowHolder) holder;
            ItemHomeContent item = dataList.get(position);
            resetContainerState(holder1.rootLayout);
            loadPoster(item.getVideoImage(), holder1.image, R.drawable.place_holder_movie);
            // The scrim, logo and fallback title are left hidden for this card, and only the
            // poster, tag and icons are shown.
            setScrimVisible(holder1.bottomScrim, false);
            resetLogoState(holder1.ivLogo, holder1.tvTitleFallback);
            holder1.ivMore.setVisibility(View.VISIBLE);
            holder1.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpAds.showInterstitialAds(mContext, holder1.getBindingAdapterPosition(), clickListener);
                }
            });
            attachScaleInteraction(holder1.rootLayout);
            boolean hasThumbTag = bindThumbTag(holder1.tvThumbTag, item);
            holder1.ivPremium.setVisibility(item.isPremium() && !hasThumbTag ? View.VISIBLE : View.GONE);

        } else if (holder.getItemViewType() == VIEW_TYPE_SHOW) {
            final ShowItemRowHolder holder1 = (ShowItemRowHolder) holder;
            ItemHomeContent item = dataList.get(position);
            resetContainerState(holder1.rootLayout);
            // Show cards use the show placeholder, while movie and top-10 cards use the movie
            // placeholder.
            loadPoster(item.getVideoImage(), holder1.image, R.drawable.place_holder_show);
            setScrimVisible(holder1.bottomScrim, false);
            resetLogoState(holder1.ivLogo, holder1.tvTitleFallback);
            holder1.ivMore.setVisibility(View.VISIBLE);
            holder1.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpAds.showInterstitialAds(mContext, holder1.getBindingAdapterPosition(), clickListener);
                }
            });
            attachScaleInteraction(holder1.rootLayout);
            boolean hasThumbTag = bindThumbTag(holder1.tvThumbTag, item);
            holder1.ivPremium.setVisibility(item.isPremium() && !hasThumbTag ? View.VISIBLE : View.GONE);
        } else if (holder.getItemViewType() == VIEW_TYPE_BANNER) {
            final BannerItemRowHolder holder1 = (BannerItemRowHolder) holder;
            ItemHomeContent item = dataList.get(position);
            resetContainerState(holder1.rootLayout);
            // Banner cards load through loadBanner rather than loadPoster. ivMore is looked up in
            // the holder but is not changed here.
            loadBanner(item.getVideoImage(), holder1.image, R.drawable.place_holder_movie);
            setScrimVisible(holder1.bottomScrim, false);
            resetLogoState(holder1.ivLogo, holder1.tvTitleFallback);
            holder1.rootLayout.setOnClickListener(v -> PopUpAds.showInterstitialAds(mContext, holder1.getBindingAdapterPosition(), clickListener));
            attachScaleInteraction(holder1.rootLayout);
            boolean hasThumbTag = bindThumbTag(holder1.tvThumbTag, item);
            holder1.ivPremium.setVisibility(item.isPremium() && !hasThumbTag ? View.VISIBLE : View.GONE);
        } else if (holder.getItemViewType() == VIEW_TYPE_RECENT) {
            final RecentItemRowHolder holder1 = (RecentItemRowHolder) holder;
            ItemHomeContent item = dataList.get(position);
            // Compared case-insensitively. When true the card is set to 322dp wide and the watch
            // progress is shown. When false the card is 328dp wide and the progress bar is hidden.
            boolean recentCard = "Recent".equalsIgnoreCase(item.getHomeType());
            // This runs before the other bind steps because it replaces the root's layout params.
            applyBannerCardSpacing(holder1, recentCard);
            resetContainerState(holder1.rootLayout);
            loadBanner(item.getVideoImage(), holder1.image, R.drawable.place_holder_show);
            resetLogoState(holder1.ivLogo, holder1.tvTitle);
            setScrimVisible(holder1.bottomScrim, false);
            bindRecentMetadata(holder1, item);
            // INVISIBLE rather than GONE keeps the bar's space, so cards with and without progress
            // keep the same height.
            holder1.progressWatch.setVisibility(recentCard ? View.VISIBLE : View.INVISIBLE);
            // Progress is clamped to the range 0 to 100. For example, 130 becomes 100 and -5
            // becomes 0.
            holder1.progressWatch.setProgress(Math.max(0, Math.min(100, item.getWatchProgress())));
            holder1.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpAds.showInterstitialAds(mContext, holder1.getBindingAdapterPosition(), clickListener);
                }
            });
            attachScaleInteraction(holder1.rootLayout);
            boolean hasThumbTag = bindThumbTag(holder1.tvThumbTag, item);
            holder1.ivPremium.setVisibility(item.isPremium() && !hasThumbTag ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The constructor always sets dataList to a non-null list, so this returns its size.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears state left by binding so a recycled view does not briefly show the old item's
        // tag, text, badge colours or filters. The holder classes are unrelated, so the order of
        // the instanceof checks does not matter.
        if (holder instanceof Top10ItemRowHolder) {
            Top10ItemRowHolder h = (Top10ItemRowHolder) holder;
            // Top-10 cards have no scrim or logo views, so only the container and tag are reset.
            resetContainerState(h.rootLayout);
            clearThumbTag(h.tvThumbTag);
        } else if (holder instanceof MovieItemRowHolder) {
            MovieItemRowHolder h = (MovieItemRowHolder) holder;
            resetContainerState(h.rootLayout);
            setScrimVisible(h.bottomScrim, false);
            resetLogoState(h.ivLogo, h.tvTitleFallback);
            clearThumbTag(h.tvThumbTag);
        } else if (holder instanceof ShowItemRowHolder) {
            ShowItemRowHolder h = (ShowItemRowHolder) holder;
            resetContainerState(h.rootLayout);
            setScrimVisible(h.bottomScrim, false);
            resetLogoState(h.ivLogo, h.tvTitleFallback);
            clearThumbTag(h.tvThumbTag);
        } else if (holder instanceof BannerItemRowHolder) {
            BannerItemRowHolder h = (BannerItemRowHolder) holder;
            resetContainerState(h.rootLayout);
            setScrimVisible(h.bottomScrim, false);
            resetLogoState(h.ivLogo, h.tvTitleFallback);
            clearThumbTag(h.tvThumbTag);
        } else if (holder instanceof RecentItemRowHolder) {
            RecentItemRowHolder h = (RecentItemRowHolder) holder;
            resetContainerState(h.rootLayout);
            resetLogoState(h.ivLogo, h.tvTitle);
            // Recent cards have no separate fallback title, so tvTitle is passed to
            // resetLogoState, and the badge and meta rows are cleared here as well.
            clearRecentMetadata(h);
            clearThumbTag(h.tvThumbTag);
        }
        super.onViewRecycled(holder);
    }

    public void setOnItemClickListener(RvOnClickListener onItemClickListener) {
        this.clickListener = onItemClickListener;
    }

    public void setTop10Mode(boolean isTop10Mode) {
        // Returning early when the mode is unchanged avoids a full rebind. A real change needs
        // notifyDataSetChanged, because every row's view type changes together.
        if (this.isTop10 == isTop10Mode) return;
        this.isTop10 = isTop10Mode;
        notifyDataSetChanged();
    }

    /**
     * Replaces the items and tells RecyclerView only what differs. The diff runs synchronously on
     * the calling thread with move detection on. Rows judged the same item with the same content
     * are not rebound.
     */
    public void submitData(ArrayList<ItemHomeContent> newItems) {
        // The old list is snapshotted because dataList is overwritten before the updates are
        // dispatched, while the diff callbacks still read the old items by index.
        final ArrayList<ItemHomeContent> oldList = new ArrayList<>(dataList);
        final ArrayList<ItemHomeContent> updatedList = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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
                ItemHomeContent oldItem = oldList.get(oldItemPosition);
                ItemHomeContent newItem = updatedList.get(newItemPosition);
                // An item's identity is its videoId, videoType, homeType and cardStyle, with null
                // treated as "". Changing any of these, cardStyle included, gives a removal plus
                // an insertion rather than an in-place update.
                return safe(oldItem.getVideoId()).equals(safe(newItem.getVideoId()))
                        && safe(oldItem.getVideoType()).equals(safe(newItem.getVideoType()))
                        && safe(oldItem.getHomeType()).equals(safe(newItem.getHomeType()))
                        && safe(oldItem.getCardStyle()).equals(safe(newItem.getCardStyle()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ItemHomeContent oldItem = oldList.get(oldItemPosition);
                ItemHomeContent newItem = updatedList.get(newItemPosition);
                // Only these fields decide whether a kept row is rebound; a change to any other
                // field is not redrawn by submitData. In top-10 mode a row that moves is rebound
                // too, since its rank comes from its position.
                return (!isTop10 || oldItemPosition == newItemPosition)
                        && safe(oldItem.getVideoTitle()).equals(safe(newItem.getVideoTitle()))
                        && safe(oldItem.getVideoImage()).equals(safe(newItem.getVideoImage()))
                        && safe(oldItem.getVideoLogo()).equals(safe(newItem.getVideoLogo()))
                        && safe(oldItem.getVideoBadge()).equals(safe(newItem.getVideoBadge()))
                        && safe(oldItem.getVideoMeta()).equals(safe(newItem.getVideoMeta()))
                        && safe(oldItem.getCardStyle()).equals(safe(newItem.getCardStyle()))
                        && oldItem.isPremium() == newItem.isPremium()
                        && oldItem.getWatchProgress() == newItem.getWatchProgress();
            }
        }, true);
        // The new items must be in dataList before dispatchUpdatesTo, so that getItemCount and any
        // rebind triggered by the notifications see the new list.
        dataList.clear();
        dataList.addAll(updatedList);
        result.dispatchUpdatesTo(this);
    }

    private String safe(String value) {
        // Maps null to "" so that comparisons, switches and isEmpty checks never see null.
        return value == null ? "" : value;
    }

    /**
     * Views are looked up once, when the holder is created. A view id missing from the layout
     * leaves its field null, and the helper methods skip null views. Movie, show and banner
     * holders have the same fields but are separate classes, so onViewRecycled can tell them
     * apart.
     */
    static class MovieItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium, ivMore, ivLogo;
        TextView tvTitleFallback;
        TextView tvThumbTag;
        View bottomScrim;
        ConstraintLayout rootLayout;

        MovieItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivMore = itemView.findViewById(R.id.ivMore);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            tvThumbTag = itemView.findViewById(R.id.tvThumbTag);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }

    static class ShowItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium, ivMore, ivLogo;
        TextView tvTitleFallback;
        TextView tvThumbTag;
        View bottomScrim;
        ConstraintLayout rootLayout;

        ShowItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivMore = itemView.findViewById(R.id.ivMore);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            tvThumbTag = itemView.findViewById(R.id.tvThumbTag);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }

    static class BannerItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium, ivMore, ivLogo;
        TextView tvTitleFallback;
        TextView tvThumbTag;
        View bottomScrim;
        ConstraintLayout rootLayout;

        BannerItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivMore = itemView.findViewById(R.id.ivMore);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            tvThumbTag = itemView.findViewById(R.id.tvThumbTag);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }

    /**
     * Unlike the other holders, this one has a visible title plus a badge and meta line inside
     * metaContainer, a watch-progress bar, and no ivMore.
     */
    static class RecentItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium;
        ImageView ivLogo;
        TextView tvTitle;
        TextView tvBadge;
        TextView tvMeta;
        TextView tvThumbTag;
        View bottomScrim;
        LinearLayout metaContainer;
        ProgressBar progressWatch;
        ConstraintLayout rootLayout;

        RecentItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvBadge = itemView.findViewById(R.id.tvBadge);
            tvMeta = itemView.findViewById(R.id.tvMeta);
            tvThumbTag = itemView.findViewById(R.id.tvThumbTag);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            metaContainer = itemView.findViewById(R.id.lytMeta);
            progressWatch = itemView.findViewById(R.id.progressWatch);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }

    /**
     * The ranked card has only a rank label, poster, tag and icons, with no logo, scrim or title
     * views.
     */
    static class Top10ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium, ivMore;
        TextView tvRank;
        TextView tvThumbTag;
        ConstraintLayout rootLayout;

        Top10ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivMore = itemView.findViewById(R.id.ivMore);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvThumbTag = itemView.findViewById(R.id.tvThumbTag);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }

    /**
     * Undoes visual changes that can survive reuse: alpha, any running view Animation, and a
     * colour filter on the background. A null view is ignored.
     */
    private void resetContainerState(View view) {
        if (view == null) return;

        view.setAlpha(1f);
        view.clearAnimation();

        if (view.getBackground() != null) {
            view.getBackground().clearColorFilter();
        }
    }

    /**
     * Hides both the logo and the title, then clears the image, alpha, animation and tints, so the
     * next item starts from an empty, hidden state.
     */
    private void resetLogoState(ImageView logoView, TextView titleView) {
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
            logoView.setImageDrawable(null);
            logoView.setAlpha(1f);
            logoView.clearAnimation();

            logoView.clearColorFilter();            // remove old PorterDuff filters
            logoView.setColorFilter(null);
            logoView.setImageTintList(null);        // remove old ColorStateList tints
        }

        if (titleView != null) {
            titleView.setVisibility(View.GONE);
            titleView.setAlpha(1f);
            titleView.clearAnimation();
            titleView.setText(null);
        }
    }

    /**
     * Besides setting visibility, this restores full alpha and stops any running view Animation on
     * the scrim.
     */
    private void setScrimVisible(View scrimView, boolean visible) {
        if (scrimView == null) return;
        scrimView.setVisibility(visible ? View.VISIBLE : View.GONE);
        scrimView.setAlpha(1f);
        scrimView.clearAnimation();
    }

    /**
     * Thin wrappers that pass the arguments to ImageLoader in the order ImageLoader expects, with
     * the view first and then the url.
     */
    private void loadPoster(String imageUrl, ImageView imageView, int placeholderRes) {
        ImageLoader.loadPoster(imageView, imageUrl, placeholderRes);
    }

    private void loadBanner(String imageUrl, ImageView imageView, int placeholderRes) {
        ImageLoader.loadBanner(imageView, imageUrl, placeholderRes);
    }

    /**
     * Title, badge and meta are each shown only when non-empty after safe(). The meta container is
     * visible when either the badge or the meta text is present, regardless of the title. For
     * example, badge "" and meta "2h" shows the container with only the meta text.
     */
    private void bindRecentMetadata(RecentItemRowHolder holder, ItemHomeContent item) {
        if (holder == null) return;

        String title = item == null ? "" : safe(item.getVideoTitle());
        if (!title.isEmpty()) {
            holder.tvTitle.setText(title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else {
            holder.tvTitle.setText(null);
            holder.tvTitle.setVisibility(View.GONE);
        }

        String badge = item == null ? "" : safe(item.getVideoBadge());
        boolean hasBadge = !badge.isEmpty();
        if (hasBadge) {
            // The label shown is the normalised form, while the colour is worked out from the raw
            // badge, which resolveContentRatingColor normalises again.
            holder.tvBadge.setText(normalizeContentRatingLabel(badge));
            applyRecentBadgeStyle(holder.tvBadge, badge);
            holder.tvBadge.setVisibility(View.VISIBLE);
        } else {
            holder.tvBadge.setText(null);
            resetRecentBadgeStyle(holder.tvBadge);
            holder.tvBadge.setVisibility(View.GONE);
        }

        String meta = item == null ? "" : safe(item.getVideoMeta());
        boolean hasMeta = !meta.isEmpty();
        if (hasMeta) {
            holder.tvMeta.setText(meta);
            holder.tvMeta.setVisibility(View.VISIBLE);
        } else {
            holder.tvMeta.setText(null);
            holder.tvMeta.setVisibility(View.GONE);
        }

        if (holder.metaContainer != null) {
            holder.metaContainer.setVisibility(hasBadge || hasMeta ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns whether a tag is now shown, and callers use this to hide the premium icon. On recent
     * cards a non-rating badge can therefore appear both here and in tvBadge.
     */
    private boolean bindThumbTag(TextView tagView, ItemHomeContent item) {
        if (tagView == null) return false;
        String tag = resolveThumbTag(item);
        if (TextUtils.isEmpty(tag)) {
            clearThumbTag(tagView);
            return false;
        }
        tagView.setText(tag);
        tagView.setVisibility(View.VISIBLE);
        return true;
    }

    private void clearThumbTag(TextView tagView) {
        if (tagView == null) return;
        tagView.setText(null);
        tagView.setVisibility(View.GONE);
    }

    /**
     * Runs of whitespace collapse to single spaces and the ends are trimmed. For example, "  New
     * season " becomes "New season". Any badge matching looksLikeContentRating produces "", so no
     * tag is shown for it.
     */
    private String resolveThumbTag(ItemHomeContent item) {
        String raw = item == null ? "" : safe(item.getVideoBadge());
        if (TextUtils.isEmpty(raw)) return "";

        String normalized = raw.replaceAll("\\s+", " ").trim();
        if (TextUtils.isEmpty(normalized)) return "";
        return looksLikeContentRating(normalized) ? "" : normalized;
    }

    /**
     * Matching is done after uppercasing. It accepts "L" or "LIVRE", an optional "A" followed by
     * one or two digits ("12", "a16"), one or two digits followed by "ANO" or "ANOS" with optional
     * space ("14 anos"), or any text containing "CLASSIFICA" or "IDADE". "A123" does not match,
     * because it has three digits.
     */
    private boolean looksLikeContentRating(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String normalized = value.trim().toUpperCase();

        if ("L".equals(normalized) || "LIVRE".equals(normalized)) return true;
        if (normalized.matches("^A?\\d{1,2}$")) return true;
        if (normalized.matches("^\\d{1,2}\\s*ANOS?$")) return true;
        return normalized.contains("CLASSIFICA") || normalized.contains("IDADE");
    }

    /**
     * Brings the recent card's text rows back to the same hidden, empty state that
     * bindRecentMetadata uses for missing values.
     */
    private void clearRecentMetadata(RecentItemRowHolder holder) {
        if (holder == null) return;

        holder.tvTitle.setText(null);
        holder.tvTitle.setVisibility(View.GONE);

        holder.tvBadge.setText(null);
        resetRecentBadgeStyle(holder.tvBadge);
        holder.tvBadge.setVisibility(View.GONE);

        holder.tvMeta.setText(null);
        holder.tvMeta.setVisibility(View.GONE);

        if (holder.metaContainer != null) {
            holder.metaContainer.setVisibility(View.GONE);
        }
    }

    private void applyRecentBadgeStyle(TextView badgeView, String badgeValue) {
        if (badgeView == null) return;
        int color = resolveContentRatingColor(badgeValue);
        Drawable background = badgeView.getBackground();
        if (background instanceof GradientDrawable) {
            // mutate() is called first so the colour change does not spread to other views sharing
            // the same drawable state. Only a GradientDrawable keeps its shape and gets a 1dp
            // stroke. Any other background is replaced by a flat colour.
            GradientDrawable drawable = (GradientDrawable) background.mutate();
            drawable.setColor(color);
            drawable.setStroke(dpToPx(1), Color.parseColor("#F2FFFFFF"));
        } else {
            badgeView.setBackgroundColor(color);
        }
        badgeView.setTextColor(Color.WHITE);
    }

    private void resetRecentBadgeStyle(TextView badgeView) {
        if (badgeView == null) return;
        Drawable background = badgeView.getBackground();
        // Restores the fill and stroke only for a GradientDrawable background. A flat background
        // set by applyRecentBadgeStyle is left as it is.
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background.mutate();
            drawable.setColor(Color.parseColor("#CC991B1B"));
            drawable.setStroke(dpToPx(1), Color.parseColor("#F7FFFFFF"));
        }
        badgeView.setTextColor(Color.WHITE);
    }

    /**
     * Traces of the result: " livre " gives "L", "12" gives "A12", and "16 anos" becomes "16 ANOS"
     * and then "16" once "ANOS" is removed and the result trimmed. An empty or null badge gives
     * "".
     */
    private String normalizeContentRatingLabel(String badgeValue) {
        String clean = safe(badgeValue).trim().toUpperCase();
        if (clean.isEmpty()) return "";
        if ("LIVRE".equals(clean)) return "L";
        if (clean.matches("^\\d{1,2}$")) return "A" + clean;
        return clean.replace("ANOS", "").trim();
    }

    private int resolveContentRatingColor(String badgeValue) {
        // The colour is chosen from the normalised label, so "LIVRE", "L" and "0" (which becomes
        // "A0") share a colour. Any label not listed gets the default colour.
        String clean = normalizeContentRatingLabel(badgeValue);
        switch (clean) {
            case "L":
            case "A0":
                return Color.parseColor("#1FA24A");
            case "A10":
                return Color.parseColor("#1E88E5");
            case "A12":
                return Color.parseColor("#F2C94C");
            case "A14":
                return Color.parseColor("#F2994A");
            case "A16":
                return Color.parseColor("#D32F2F");
            case "A18":
                return Color.parseColor("#1F1F1F");
            default:
                return Color.parseColor("#3A3F4B");
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 1dp at density 2.75 is 2.75, which rounds to
        // 3.
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Pressing shrinks the view to 96% and releasing or cancelling restores it. Gaining focus
     * grows it to 105% and losing focus restores it.
     */
    private void attachScaleInteraction(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(120).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener set during
            // binding still fires.
            return false;
        });

        view.setOnFocusChangeListener((v, hasFocus) ->
                v.animate()
                        .scaleX(hasFocus ? 1.05f : 1f)
                        .scaleY(hasFocus ? 1.05f : 1f)
                        .setDuration(180)
                        .start());
    }

    /**
     * Sets a fixed card width for recent cards. An existing RecyclerView.LayoutParams is reused,
     * otherwise a new wrap-content one is created. Height is always wrap-content and the right
     * margin is zeroed.
     */
    private void applyBannerCardSpacing(RecentItemRowHolder holder, boolean recentCard) {
        if (holder == null || holder.rootLayout == null) return;

        RecyclerView.LayoutParams params;
        if (holder.rootLayout.getLayoutParams() instanceof RecyclerView.LayoutParams) {
            params = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
        } else {
            params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
        }

        // For example, at density 3 a recent card is 322 × 3 = 966px wide, and any other card is
        // 984px.
        params.width = dp(recentCard ? 322 : 328);
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        params.rightMargin = 0;
        holder.rootLayout.setLayoutParams(params);
    }

    private int dp(int value) {
        return Math.round(mContext.getResources().getDisplayMetrics().density * value);
    }
}
