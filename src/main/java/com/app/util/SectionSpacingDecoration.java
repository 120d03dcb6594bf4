/*
 * RecyclerView decoration that adds a fixed gap to the right of each item except the last and
 * leaves the other three sides at zero.
 */
package com.app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SectionSpacingDecoration extends RecyclerView.ItemDecoration {

    public static final int MODE_CONTINUE = 1;
    public static final int MODE_BANNER = 2;
    public static final int MODE_POSTER = 3;

    private final int mode;
    /**
     * Applied as-is to the Rect offsets, so it is in pixels.
     */
    private final int spacing;

    public SectionSpacingDecoration(int mode, int spacing) {
        this.mode = mode;
        this.spacing = spacing;
    }

    /**
     * Finds the last item from the adapter position and the state's item count rather than from
     * the laid-out children. Each mode sets the same offsets. Example: spacing 16 with 5 items
     * gives right offsets 16, 16, 16, 16, 0.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // Views that are being removed or are not yet bound have no adapter position; outRect is
        // then left as passed in.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        int count = state.getItemCount();

        if (mode == MODE_CONTINUE) {
            outRect.left = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.right = (pos == count - 1) ? 0 : spacing;
        } else if (mode == MODE_BANNER) {
            outRect.left = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.right = (pos == count - 1) ? 0 : spacing;
        } else {
            outRect.left = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.right = (pos == count - 1) ? 0 : spacing;
        }
    }
}
