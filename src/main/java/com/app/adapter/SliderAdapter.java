package com.app.adapter;

import android.app.Activity;

import com.app.item.ItemSlider;

import java.util.ArrayList;

/**
 * The home and catalog hero pager: the same pages and taps as the series banner pager.
 */
public class SliderAdapter extends SeriesSliderAdapter {

    public SliderAdapter(Activity context, ArrayList<ItemSlider> sliderItems) {
        super(context, sliderItems);
    }
}
