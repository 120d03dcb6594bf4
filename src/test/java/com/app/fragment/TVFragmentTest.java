/*
 * Opens MainActivity's channels tab against the test backend. The first test checks that the
 * category pills and channel rows load, that the first row shows its channel and one known
 * programme, and that tapping the second pill reloads the list to one channel. The second test
 * clicks a free channel, which must mount TVExoPlayerFragment under a tag in the tab's child
 * fragment manager. It then clicks a paid channel, which with no sign-in must show
 * PremiumContentDialogFragment.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.truefutv.TestBackend;
import com.app.util.TopNavigationComponent;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void channelsTabListsCategoriesAndTheChannelsOfEachWithTheirProgramme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.CHANNELS);

        // the stand-in's two categories; the first one (Entertainment) holds Channel One and Harbor News
        assertTrue(TestBackend.idleUntil(() -> itemCount(activity, R.id.rvCategoryPills) == 2
                && itemCount(activity, R.id.rvLiveChannels) == 2, 15000));
        // The wait above passes only once both adapters report 2 items. itemCount gives -1 while a
        // list is absent, so polling continues instead of failing.
        RecyclerView channels = activity.findViewById(R.id.rvLiveChannels);
        // The first row's programme must be one of these four titles. The row count alone does not
        // show that the programme text was filled in.
        List<String> programmes = Arrays.asList("Morning Coffee", "Kitchen Stories", "Afternoon Movie", "Evening Quiz");
        assertTrue(TestBackend.idleUntil(() -> channels.getChildCount() > 0
                && programmes.contains(text(channels.getChildAt(0), R.id.tvProgramTitle)), 15000));
        assertEquals("Channel One", text(channels.getChildAt(0), R.id.tvChannelName));

        RecyclerView pills = activity.findViewById(R.id.rvCategoryPills);
        // The pill list and its second pill must have a measured height, so the click below lands
        // on a laid-out view.
        assertTrue(pills.isShown() && pills.getHeight() > 0 && pills.getChildAt(1).getHeight() > 0);
        // Tapping the second category must reload the list to that category's single channel,
        // Arena Sports.
        pills.getChildAt(1).findViewById(R.id.tvCategoryPill).performClick();
        assertTrue(TestBackend.idleUntil(() -> itemCount(activity, R.id.rvLiveChannels) == 1
                && channels.getChildCount() == 1
                && "Arena Sports".equals(text(channels.getChildAt(0), R.id.tvChannelName)), 15000));
    }

    @Test
    public void aFreeChannelPlaysInlineAndAPaidOneOpensThePremiumGate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createRootIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity activity = controller.get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.CHANNELS);
        // The list is looked up inside the lambda because the tab's views may not exist when
        // polling starts.
        assertTrue(TestBackend.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.rvLiveChannels);
            return list != null && list.getChildCount() == 2;
        }, 15000));
        RecyclerView channels = activity.findViewById(R.id.rvLiveChannels);
        // This is the tab fragment; the inline player lives in its child fragment manager, not the
        // activity's.
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.Container);

        // Channel One is free: its details are fetched and the player is mounted in the card
        channels.getChildAt(0).performClick();
        assertTrue(TestBackend.idleUntil(() -> tab.getChildFragmentManager().findFragmentByTag("live_inline_player") instanceof TVExoPlayerFragment, 15000));

        // Harbor News is paid and nobody is signed in
        channels.getChildAt(1).performClick();
        // The result of this wait is not asserted; the next line fails if the dialog never
        // appeared.
        TestBackend.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PremiumContentDialog") != null, 5000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PremiumContentDialog") instanceof PremiumContentDialogFragment);
        // Destroyed here, so that the player does not outlive the test and get released in the next one.
        controller.pause().stop().destroy();
    }

    /**
     * Returns the item count of the adapter behind listId, or -1 when the list or its adapter is
     * missing, a value that never equals an expected count.
     */
    private static int itemCount(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Casts the found view to TextView, so id must name a text view inside row.
     */
    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
