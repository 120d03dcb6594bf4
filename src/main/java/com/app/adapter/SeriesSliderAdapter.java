/*
 * Supplies pages for a ViewPager slider; each page is an inflated banner showing the item's slider
 * image, or a loading gradient when none is set. Tapping a page opens a details screen chosen by
 * the item's slider type, passing the id, image and logo as extras. Pages are added to and removed
 * from the container directly, and each page's root view is itself the key object the pager
 * tracks.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.app.item.ItemSlider;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TVDetailsActivity;
import com.app.util.ImageLoader;

import java.util.ArrayList;

public class SeriesSliderAdapter extends PagerAdapter {

    private final ArrayList<ItemSlider> sliderItems;
    private final LayoutInflater inflater;
    private final Activity context;

    public SeriesSliderAdapter(Activity context, ArrayList<ItemSlider> sliderItems) {
        this.context = context;
        this.sliderItems = sliderItems;
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return sliderItems.size();
    }

    /**
     * instantiateItem returns the inflated view as the page key, so matching a view to its key is
     * a plain equality check.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.row_series_slider_item, container, false);
        ImageView imageView = imageLayout.findViewById(R.id.image);
        View textView = imageLayout.findViewById(R.id.rootLayout);
        final ItemSlider item = sliderItems.get(position);
        if (item.getSliderImage() != null && !item.getSliderImage().isEmpty()) {
            ImageLoader.loadBanner(imageView, item.getSliderImage(), R.drawable.place_holder_show);
        } else {
            imageView.setImageResource(R.drawable.bg_image_loading_gradient);
        }

        // Tags the clickable root with a fixed prefix plus the position; for example, position 2
        // gives ENCHANTED_VIEWPAGER_POSITION2.
        textView.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);
        textView.setOnClickListener(v -> openDetails(item));
        // Inserts the page as the container's first child and returns that same view as the key,
        // which is what isViewFromObject compares against and destroyItem casts back to a View.
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    /**
     * Type matching here is exact and case-sensitive, unlike the list adapters; any other value,
     * including null, opens ShowDetailsActivity.
     */
    private void openDetails(ItemSlider item) {
        Class<?> detailsClass = ShowDetailsActivity.class;
        String sliderType = item.getSliderType();
        if ("Movies".equals(sliderType) || "Movie".equals(sliderType)) {
            detailsClass = MovieDetailsActivity.class;
        } else if ("LiveTV".equals(sliderType) || "TV".equals(sliderType)) {
            detailsClass = TVDetailsActivity.class;
        } else if ("Sports".equals(sliderType) || "Sport".equals(sliderType)) {
            detailsClass = SportDetailsActivity.class;
        }

        Intent intent = new Intent(context, detailsClass);
        intent.putExtra("Id", item.getId());
        intent.putExtra("pref_image", item.getSliderImage());
        intent.putExtra("pref_logo", item.getSliderLogo());
        context.startActivity(intent);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
