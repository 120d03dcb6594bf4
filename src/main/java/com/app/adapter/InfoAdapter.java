/*
 * Shows a list of strings as info labels. The first entry is styled as a chip with its own
 * background, padding and white text; each later entry shows a dot before it and uses translucent
 * white text. Both styling branches set every property, because holders are recycled across
 * positions.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.R;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so edits to it need a notify call before they
     * show. It may be null, which getItemCount treats as empty.
     */
    private final ArrayList<String> dataList;

    public InfoAdapter(ArrayList<String> list) {
        dataList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_info_item, parent, false);
        return new ItemRowHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemRowHolder holder1 = (ItemRowHolder) holder;
        // The dot separates entries, so it is hidden only for the first one.
        holder1.ivDot.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        String obj = dataList.get(position);
        holder1.tvInfoName.setText(obj);
        if (position == 0) {
            holder1.tvInfoName.setBackgroundResource(R.drawable.bg_rating_chip);
            // 6 dp horizontal and 2 dp vertical padding, converted to pixels for the current
            // screen.
            int h = toPx(holder1.tvInfoName, 6);
            int v = toPx(holder1.tvInfoName, 2);
            holder1.tvInfoName.setPadding(h, v, h, v);
            holder1.tvInfoName.setTextColor(Color.WHITE);
        } else {
            // Undoes the chip styling in case this holder last showed position 0.
            holder1.tvInfoName.setBackground(null);
            holder1.tvInfoName.setPadding(0, 0, 0, 0);
            // ARGB white with alpha 0xB3, that is 179 of 255.
            holder1.tvInfoName.setTextColor(0xB3FFFFFF);
        }

    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    private int toPx(View view, int dp) {
        // Multiplies dp by display density and rounds. For example, density 2.75 turns 6 dp into
        // 16.5, which rounds to 17 px, and 2 dp into 5.5, which rounds to 6 px.
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Static because it touches no adapter state; it caches the dot and label views.
     */
    static class ItemRowHolder extends RecyclerView.ViewHolder {
        ShapeableImageView ivDot;
        TextView tvInfoName;

        ItemRowHolder(View itemView) {
            super(itemView);
            ivDot = itemView.findViewById(R.id.ivDot);
            tvInfoName = itemView.findViewById(R.id.tvInfoName);
        }

    }

}
