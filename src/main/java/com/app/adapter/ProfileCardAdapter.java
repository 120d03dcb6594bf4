/*
 * Displays profile cards from an internal list that submit replaces as a whole, each card showing
 * a title, meta text, a badge and a round avatar. An avatar URL is loaded through ImageLoader with
 * a show placeholder, while an empty URL shows the launcher icon.
 */
package com.app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ProfileCardItem;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class ProfileCardAdapter extends RecyclerView.Adapter<ProfileCardAdapter.ProfileViewHolder> {

    /**
     * The adapter's own list: submit copies elements into it, so later changes to the caller's
     * list do not reach the adapter.
     */
    private final List<ProfileCardItem> items = new ArrayList<>();

    /**
     * Clearing before adding means a null argument leaves the list empty; notifyDataSetChanged
     * then rebinds every visible row without item animations.
     */
    public void submit(List<ProfileCardItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_card, parent, false);
        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
        ProfileCardItem item = items.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvMeta.setText(item.getMeta());
        holder.tvBadge.setText(item.getBadge());
        // Each branch sets the avatar, so a recycled holder gets a new image source instead of
        // keeping the previous card's picture.
        if (TextUtils.isEmpty(item.getImageUrl())) {
            holder.avatar.setImageResource(R.mipmap.ic_launcher);
        } else {
            ImageLoader.loadPoster(holder.avatar, item.getImageUrl(), R.drawable.place_holder_show);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so holders keep no reference to the adapter; each view is looked up once per
     * inflated row.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        private final CircularImageView avatar;
        private final TextView tvTitle;
        private final TextView tvMeta;
        private final TextView tvBadge;

        ProfileViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profileCardAvatar);
            tvTitle = itemView.findViewById(R.id.profileCardName);
            tvMeta = itemView.findViewById(R.id.profileCardMeta);
            tvBadge = itemView.findViewById(R.id.profileCardBadge);
        }
    }
}
