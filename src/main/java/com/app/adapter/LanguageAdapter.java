package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.R;

import java.util.List;

/**
 * Language Adapter for displaying available languages in RecyclerView
 * Shows language options with labels and radio button selection
 * Style similar to YouTube language picker
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    private List<LanguageItem> languages;
    private int selectedPosition;
    private OnLanguageSelectedListener listener;

    /**
     * Constructor for LanguageAdapter
     *
     * @param languages        List of available languages
     * @param selectedPosition Currently selected position in the list
     * @param listener         Callback for language selection
     */
    public LanguageAdapter(List<LanguageItem> languages, int selectedPosition, OnLanguageSelectedListener listener) {
        // The list is kept by reference, not copied.
        this.languages = languages;
        // A value matching no row leaves every radio empty until a row is tapped.
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageItem item = languages.get(position);

        // Set language name
        holder.tvLanguageName.setText(item.getName());

        // Show/hide labels based on language properties
        holder.badgeOriginal.setVisibility(item.isOriginal() ? View.VISIBLE : View.GONE);
        holder.badgeAuto.setVisibility(item.isAuto() ? View.VISIBLE : View.GONE);

        // Update radio button state
        if (selectedPosition == position) {
            holder.radioInner.setVisibility(View.VISIBLE);
            holder.radioOuter.setBackgroundResource(R.drawable.bg_youtube_radio_outer_selected);
        } else {
            holder.radioInner.setVisibility(View.GONE);
            holder.radioOuter.setBackgroundResource(R.drawable.bg_youtube_radio_outer);
        }

        // Handle item click
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time. The old row is redrawn to clear its radio and the
            // new row to fill it.
            int oldPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();

            // Update UI for previous and current selected items
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);

            // Notify listener of selection change
            if (listener != null) {
                // The item passed here is the one captured at bind time.
                listener.onLanguageSelected(selectedPosition, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return languages != null ? languages.size() : 0;
    }

    /**
     * Get the currently selected position
     *
     * @return Selected position in the language list
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * ViewHolder for language items
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLanguageName;
        TextView badgeOriginal;
        TextView badgeAuto;
        View radioOuter;
        View radioInner;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLanguageName = itemView.findViewById(R.id.tv_language_name);
            badgeOriginal = itemView.findViewById(R.id.badge_original);
            badgeAuto = itemView.findViewById(R.id.badge_auto);
            radioOuter = itemView.findViewById(R.id.radio_outer);
            radioInner = itemView.findViewById(R.id.radio_inner);
        }
    }

    /**
     * Listener interface for language selection events
     */
    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int position, LanguageItem language);
    }

    /**
     * Model class for language items
     */
    public static class LanguageItem {
        private String name;
        private String code;
        private boolean isOriginal;
        private boolean isAuto;

        public LanguageItem(String name, String code, boolean isOriginal, boolean isAuto) {
            this.name = name;
            this.code = code;
            this.isOriginal = isOriginal;
            this.isAuto = isAuto;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public boolean isOriginal() {
            return isOriginal;
        }

        public boolean isAuto() {
            return isAuto;
        }
    }
}
