/*
 * Drives MainActivity from its root intent under Robolectric and checks which fragment fills
 * R.id.Container, when the toolbar and bottom navigation show, how back presses behave, and which
 * startup screen or dialog appears. The backend is started once for the class before any launch.
 * launch builds the activity through the full setup lifecycle and idles the main looper. content
 * idles again before each lookup, so the fragment transactions that clicks and navigation post are
 * committed before the container is read. Constant.isMovieMenu is a static switch that one test
 * clears, and the @After puts it back.
 */
package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.fragment.GenresFragment;
import com.app.fragment.HomeFragment;
import com.app.fragment.MovieFragment;
import com.app.fragment.MyAccountFragment;
import com.app.fragment.PlanPromoDialogFragment;
import com.app.fragment.SettingFragment;
import com.app.fragment.ShowFragment;
import com.app.fragment.SportFragment;
import com.app.fragment.TVFragment;
import com.app.fragment.WatchListFragment;
import com.app.util.Constant;
import com.app.util.TopNavigationComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startBackend() {
        // Started once for the class, before any activity asks the backend for data.
        TestBackend.start();
    }

    @After
    public void restoreMenus() {
        // menuSwitchOffHidesItsTab sets the static switch to false before launching, so it is
        // restored to true after every test and later launches build the movies tab again.
        Constant.isMovieMenu = true;
    }

    private static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume; the idle below then runs
        // the work those steps posted, such as the first fragment commit.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, MainActivity.createRootIntent(context)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment content(MainActivity activity) {
        // Clicks and navigation commit their fragment changes through the main looper, so without
        // this idle the lookup could still return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.Container);
    }

    @Test
    public void rootIntentOpensOnHome() {
        MainActivity activity = launch();
        assertTrue(content(activity) instanceof HomeFragment);
        // The home screen hides the toolbar while the bottom navigation stays shown.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavigation).getVisibility());
    }

    @Test
    public void eachBottomTabOpensItsScreen() {
        MainActivity activity = launch();
        activity.findViewById(R.id.lytWatchlist).performClick();
        assertTrue(content(activity) instanceof WatchListFragment);
        activity.findViewById(R.id.lytAccount).performClick();
        assertTrue(content(activity) instanceof MyAccountFragment);
        activity.findViewById(R.id.lytSetting).performClick();
        assertTrue(content(activity) instanceof SettingFragment);
        // Unlike home, the settings screen shows the toolbar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        activity.findViewById(R.id.lytHome).performClick();
        assertTrue(content(activity) instanceof HomeFragment);
    }

    @Test
    public void topTabsOpenTheirFragments() {
        MainActivity activity = launch();
        // tabIds and screens are parallel arrays: index i of one belongs to index i of the other,
        // so a tab added to one must be added to the other in the same place.
        int[] tabIds = {R.id.tabSeries, R.id.tabMovies, R.id.tabGenres, R.id.tabSports, R.id.tabChannels};
        Class<?>[] screens = {ShowFragment.class, MovieFragment.class, GenresFragment.class, SportFragment.class,
                TVFragment.class};
        for (int i = 0; i < tabIds.length; i++) {
            // Every tab but the channels one draws the top navigation in its own view.
            content(activity).requireView().findViewById(tabIds[i]).performClick();
            // The class name is the failure message, so a failed run names the tab that opened the
            // wrong screen.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(content(activity)));
        }
    }

    @Test
    public void toolbarShowsOnATabOnlyForItsActions() {
        MainActivity activity = launch();
        activity.navigateToTopTab(TopNavigationComponent.Tab.SPORTS);
        // Called only for its idle, so the fragment change from navigateToTopTab is committed
        // before the toolbar is read.
        content(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The sports tab shows the toolbar because of its filter action.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_filter).isVisible());
        activity.navigateToTopTab(TopNavigationComponent.Tab.HOME);
        content(activity);
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void menuSwitchOffHidesItsTab() {
        // Set before launch so the tab row is built with the movies menu switched off.
        Constant.isMovieMenu = false;
        MainActivity activity = launch();
        View tabs = content(activity).requireView();
        assertEquals(View.GONE, tabs.findViewById(R.id.tabMovies).getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.tabSeries).getVisibility());
    }

    @Test
    public void backGoesHomeThenLeaves() {
        MainActivity activity = launch();
        activity.navigateToTopTab(TopNavigationComponent.Tab.SPORTS);
        content(activity);
        // The first back press from a top tab returns to home and keeps the activity open; only
        // the second, pressed on home, finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(content(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingAccessNoticeOpensBeforeAnyPromo() {
        MyApplication app = MyApplication.getInstance();
        // Saves a promo config under which the dialog would otherwise show, as
        // planPromoShowsOnceWithinItsCooldown confirms, so its absence below comes from the
        // pending notice.
        app.savePlanPromoConfig(true, "", "", "", "", "", 24);
        app.markPendingAccessNotice(MyApplication.ACCESS_NOTICE_TYPE_WELCOME_TRIAL);
        MainActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessNoticeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("welcome_trial", next.getStringExtra("notice_type"));
        // The notice screen is started and the promo dialog is not added on that launch.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PlanPromoDialogFragment.TAG));
    }

    @Test
    public void planPromoShowsOnceWithinItsCooldown() {
        MyApplication.getInstance().savePlanPromoConfig(true, "", "", "", "", "", 24);
        MainActivity first = launch();
        assertTrue(first.getSupportFragmentManager().findFragmentByTag(PlanPromoDialogFragment.TAG) != null);
        // The second launch falls within the cooldown started by the first display, so no dialog
        // is added.
        MainActivity second = launch();
        assertNull(second.getSupportFragmentManager().findFragmentByTag(PlanPromoDialogFragment.TAG));
    }
}
