/*
 * Pairs the label and icon views of one bottom bar entry. listOfBottomBarItem looks up the home,
 * watchlist, account and setting views in a given layout and keeps, in that order, only the pairs
 * whose icon was found, so an entry absent from the layout is dropped and later entries move up
 * one position.
 */
package com.app.item;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.truefutv.R;

import java.util.ArrayList;

public class ItemBottomBar {

    private final TextView textView;
    private final ImageView imageView;

    public TextView getTextView() {
        return textView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean hasTextView() {
        return textView != null;
    }

    public boolean hasImageView() {
        return imageView != null;
    }

    public ItemBottomBar(TextView textView, ImageView imageView) {
        this.textView = textView;
        this.imageView = imageView;
    }

    public static ArrayList<ItemBottomBar> listOfBottomBarItem(ViewGroup layout) {
        ArrayList<ItemBottomBar> globalList = new ArrayList<>();

        // Add each ItemBottomBar if imageView exists
        addIfValid(globalList,
                (TextView) layout.findViewById(R.id.tvHome),
                (ImageView) layout.findViewById(R.id.ivHome));
        addIfValid(globalList,
                (TextView) layout.findViewById(R.id.tvWatchlist),
                (ImageView) layout.findViewById(R.id.ivWatchlist));
        addIfValid(globalList,
                (TextView) layout.findViewById(R.id.tvAccount),
                (ImageView) layout.findViewById(R.id.ivAccount));
        addIfValid(globalList,
                (TextView) layout.findViewById(R.id.tvSetting),
                (ImageView) layout.findViewById(R.id.ivSetting));

        return globalList;
    }

    /**
     * The label is not checked here and may be null when only the icon exists, which is why
     * callers have hasTextView.
     */
    private static void addIfValid(ArrayList<ItemBottomBar> list, TextView textView, ImageView imageView) {
        if (imageView != null) {
            list.add(new ItemBottomBar(textView, imageView));
        }
    }
}
