/*
 * Displays catalog shortcut cards in a RecyclerView and reports taps to an optional listener. Each
 * item's display style picks between two card shapes. A "banner" style gives a wide, short card
 * with a banner image and a logo or title. Any other style gives a tall poster card with a plain
 * text label. All sizes are given in dp and converted to pixels with the screen density.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.CatalogSubmenuItem;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.LogoViewBinder;

import java.util.ArrayList;

public class GenreShortcutAdapter extends RecyclerView.Adapter<GenreShortcutAdapter.ShortcutHolder> {

    public interface OnShortcutClickListener {
        void onShortcutClick(CatalogSubmenuItem item);
    }

    private final Context context;
    private final ArrayList<CatalogSubmenuItem> items;
    private OnShortcutClickListener shortcutClickListener;

    public GenreShortcutAdapter(Context context, ArrayList<CatalogSubmenuItem> items) {
        this.context = context;
        // Keeps the caller's list itself, so later changes to it show up only after the caller
        // notifies the adapter. A null list becomes empty.
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_genre_shortcut_item, parent, false);
        return new ShortcutHolder(view);
    }

    @Override
    public void onBindViewHolder(ShortcutHolder holder, int position) {
        CatalogSubmenuItem item = items.get(position);
        // The match ignores case, and a null style gives false, so unknown or missing styles fall
        // back to the poster card.
        boolean banner = "banner".equalsIgnoreCase(item.getDisplayStyle());

        // Sizes are set on every bind because a reused holder may last have shown the other style:
        // banner cards are 196×110 dp, poster cards 132×198 dp.
        ViewGroup.LayoutParams cardParams = holder.cardShortcut.getLayoutParams();
        cardParams.width = dp(banner ? 196 : 132);
        cardParams.height = dp(banner ? 110 : 198);
        holder.cardShortcut.setLayoutParams(cardParams);

        ViewGroup.LayoutParams titleParams = holder.textShortcutTitle.getLayoutParams();
        titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.textShortcutTitle.setLayoutParams(titleParams);

        ViewGroup.LayoutParams logoParams = holder.imageShortcutLogo.getLayoutParams();
        logoParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        logoParams.height = dp(banner ? 28 : 24);
        holder.imageShortcutLogo.setLayoutParams(logoParams);

        if (banner) {
            ImageLoader.loadBanner(
                    holder.imageShortcut,
                    item.getImageUrl(),
                    R.drawable.place_holder_movie);
        } else {
            ImageLoader.loadPoster(
                    holder.imageShortcut,
                    item.getImageUrl(),
                    R.drawable.place_holder_movie);
        }
        // The scrim is hidden for both styles.
        holder.viewShortcutScrim.setVisibility(View.GONE);

        if (banner) {
            LogoViewBinder.bind(
                    holder.imageShortcutLogo,
                    holder.textShortcutTitle,
                    item.getLogoUrl(),
                    item.getLabel(),
                    false);
        } else {
            // The logo drawable is cleared as well as hidden, so a holder reused from a banner row
            // does not keep the previous logo.
            holder.imageShortcutLogo.setVisibility(View.GONE);
            holder.imageShortcutLogo.setImageDrawable(null);
            holder.textShortcutTitle.setText(item.getLabel());
            holder.textShortcutTitle.setVisibility(View.VISIBLE);
        }
        // The item captured at bind time is what the listener receives. A listener set later still
        // takes effect because it is read on each tap.
        holder.itemView.setOnClickListener(v -> {
            if (shortcutClickListener != null) {
                shortcutClickListener.onShortcutClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnShortcutClickListener(OnShortcutClickListener listener) {
        shortcutClickListener = listener;
    }

    /**
     * Example: at density 2.0, 132 dp becomes 264 px; at density 1.5, 28 dp becomes 42 px.
     */
    private int dp(int value) {
        return Math.round(value
                * context.getResources().getDisplayMetrics().density);
    }

    static class ShortcutHolder extends RecyclerView.ViewHolder {
        final View cardShortcut;
        final ImageView imageShortcut;
        final View viewShortcutScrim;
        final ImageView imageShortcutLogo;
        final TextView textShortcutTitle;

        ShortcutHolder(View view) {
            super(view);
            cardShortcut = view.findViewById(R.id.cardShortcut);
            imageShortcut = view.findViewById(R.id.imageShortcut);
            viewShortcutScrim = view.findViewById(R.id.viewShortcutScrim);
            imageShortcutLogo = view.findViewById(R.id.imageShortcutLogo);
            textShortcutTitle = view.findViewById(R.id.textShortcutTitle);
        }
    }
}
