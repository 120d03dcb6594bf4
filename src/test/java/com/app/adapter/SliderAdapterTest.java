/*
 * Checks that each page the slider adapter builds carries its position tag and, when tapped,
 * starts the details screen matching the slide's type with the slide's id and logo as extras.
 * Pages are built directly through instantiateItem into a bare FrameLayout, so no ViewPager or
 * layout pass is involved. Each tap's started intent is read back from the Robolectric shadow of
 * the host activity.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.app.item.ItemSlider;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.TVDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SliderAdapterTest {

    @Test
    public void heroPagesShowTheirSlideAndATapOpensTheDetailsOfItsType() {
        Activity activity = RowHost.activity();
        ArrayList<ItemSlider> slides = new ArrayList<>(Arrays.asList(
                slide("1", "Movie"), slide("2", "LiveTV"), slide("3", "Series")));
        SliderAdapter adapter = new SliderAdapter(activity, slides);
        FrameLayout pager = new FrameLayout(activity);
        // Indexed in step with the slides list: Movie goes to movie details, LiveTV to TV details
        // and Series to show details, so reordering either list breaks the match.
        Class<?>[] screens = {MovieDetailsActivity.class, TVDetailsActivity.class, ShowDetailsActivity.class};

        for (int i = 0; i < slides.size(); i++) {
            View page = (View) adapter.instantiateItem(pager, i);
            View root = page.findViewById(R.id.rootLayout);
            // The tag joins a fixed prefix and the position, so page 2 must carry
            // ENCHANTED_VIEWPAGER_POSITION2.
            assertNotNull(page.findViewWithTag("ENCHANTED_VIEWPAGER_POSITION" + i));

            root.performClick();

            // getNextStartedActivity takes the intent off the queue, so each pass of the loop sees
            // only the activity its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(slides.get(i).getId(), started.getStringExtra("Id"));
            assertEquals("logo" + slides.get(i).getId(), started.getStringExtra("pref_logo"));
        }
    }

    private static ItemSlider slide(String id, String type) {
        ItemSlider slider = new ItemSlider();
        slider.setId(id);
        slider.setSliderType(type);
        slider.setSliderImage("");
        // The logo is built from the id, so slide 3 carries logo3 and the pref_logo assertion can
        // compute its expected value from the id alone.
        slider.setSliderLogo("logo" + id);
        return slider;
    }
}
