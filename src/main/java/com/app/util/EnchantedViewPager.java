/*
 * Scales and fades pages during a swipe by listening to the pager's own scroll callbacks. Pages
 * are found by tag, so an adapter must tag each page root with the prefix plus its position, or
 * that page is left untouched.
 */
package com.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that shrinks and fades the pages beside the current one while swiping. Each page's
 * root is found by the tag ENCHANTED_VIEWPAGER_POSITION + its position.
 */
public class EnchantedViewPager extends ViewPager {

    public static final String ENCHANTED_VIEWPAGER_POSITION = "ENCHANTED_VIEWPAGER_POSITION";
    private static final float SMALL_SCALE = 0.9f;
    private static final float SMALL_ALPHA = 0.6f;

    private boolean useScale = true;
    private boolean useAlpha = true;

    public EnchantedViewPager(Context context) {
        super(context);
        init();
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The left page gets the scroll offset and the right page its complement. At
                // offset 0 the left page is full size and the right page fully shrunk; at 0.5 both
                // are halfway.
                applyEffect(findViewWithTag(ENCHANTED_VIEWPAGER_POSITION + position), positionOffset);
                applyEffect(findViewWithTag(ENCHANTED_VIEWPAGER_POSITION + (position + 1)), 1f - positionOffset);
            }
        });
    }

    private void applyEffect(View page, float distance) {
        if (page == null) {
            return;
        }
        if (useScale) {
            // Distance 0 gives scale 1 and alpha 1, and distance 1 gives 0.9 and 0.6; at 0.5 the
            // scale is 0.95 and the alpha 0.8.
            float scale = 1f - (1f - SMALL_SCALE) * distance;
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
        if (useAlpha) {
            page.setAlpha(1f - (1f - SMALL_ALPHA) * distance);
        }
    }

    /**
     * Turning an effect off does not reset pages, so they keep whatever scale or alpha they last
     * had.
     */
    public void removeScale() {
        useScale = false;
    }

    public void removeAlpha() {
        useAlpha = false;
    }
}
