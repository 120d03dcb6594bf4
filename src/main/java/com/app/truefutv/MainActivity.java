/*
 * Hosts the main screen: a fragment container under a toolbar, with a bottom bar whose entries
 * open home, watchlist, account and settings. Each switch goes through loadFrag, which drops
 * pushed pages and replaces the container's fragment. setHomeChrome and onPrepareOptionsMenu
 * together decide whether the toolbar shows and whether the content is padded above the bottom
 * bar. A fragment tagged with a top-tab name counts as a tab, and the back-stack listener and back
 * handler use that tag and currentTopTab to restore chrome or step back to home before leaving. A
 * fresh start opens the home tab, then a pending access notice, else the membership-expiry check,
 * and the plan promo only when neither reports a notice.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.fragment.GenresFragment;
import com.app.fragment.HomeFragment;
import com.app.fragment.MovieFragment;
import com.app.fragment.MyAccountFragment;
import com.app.fragment.PlanPromoDialogFragment;
import com.app.fragment.PremiumContentFragment;
import com.app.fragment.SettingFragment;
import com.app.fragment.ShowFragment;
import com.app.fragment.SportFragment;
import com.app.fragment.TVFragment;
import com.app.fragment.WatchListFragment;
import com.app.item.ItemBottomBar;
import com.app.util.StatusBarUtil;
import com.app.util.TopNavigationComponent;

import java.util.ArrayList;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends BaseActivity implements PremiumContentFragment.PremiumUnlockListener {

    /**
     * Positions in the bottom-bar item list. Click handlers pass an item's list position, so these
     * values must follow the order that listOfBottomBarItem returns.
     */
    private static final int BOTTOM_HOME = 0;
    private static final int BOTTOM_WATCHLIST = 1;
    private static final int BOTTOM_ACCOUNT = 2;
    private static final int BOTTOM_SETTING = 3;

    private MyApplication myApplication;
    private Toolbar toolbar;
    private View container;
    /**
     * True while a top tab owns the screen. Together with toolbarHasActions it decides the
     * toolbar's visibility in updateToolbarVisibility.
     */
    private boolean isHomeChrome = true;
    /**
     * Recomputed each time the options menu is prepared. It is true when at least one menu item is
     * visible.
     */
    private boolean toolbarHasActions;
    private ViewGroup bottomNavigation;
    private ArrayList<ItemBottomBar> bottomBarItems;
    /**
     * The last top tab opened through navigateToTopTab. handleBack reads it to tell the home tab
     * from the other tabs.
     */
    private TopNavigationComponent.Tab currentTopTab = TopNavigationComponent.Tab.HOME;

    /**
     * The main screen as the root of a new task, so back from it leaves the app.
     */
    public static Intent createRootIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_main);
        myApplication = MyApplication.getInstance();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        container = findViewById(R.id.Container);

        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomBarItems = ItemBottomBar.listOfBottomBarItem(bottomNavigation);
        for (int i = 0; i < bottomBarItems.size(); i++) {
            final int index = i;
            // The tap target is the parent of each item's icon view. The lambda captures the loop
            // index, so a tap reports that item's position in the list.
            View itemView = (View) bottomBarItems.get(i).getImageView().getParent();
            itemView.setOnClickListener(v -> onBottomBarClick(index));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // shown fragment, and the notices and the promo are not triggered again.
        if (savedInstanceState == null) {
            navigateToTopTab(TopNavigationComponent.Tab.HOME);
            if (!showPendingAccessNotice()) {
                showPlanPromoIfNeeded();
            }
        }
    }

    private boolean showPendingAccessNotice() {
        // An empty notice type falls through to the membership-expiry check and uses its result.
        // Any other type opens AccessNoticeActivity with it and counts as a notice shown, which
        // keeps the plan promo from opening on top of it.
        String noticeType = myApplication.consumePendingAccessNoticeType();
        if (TextUtils.isEmpty(noticeType)) {
            return showMembershipExpiredNoticeIfNeeded(myApplication);
        }
        Intent intent = new Intent(this, AccessNoticeActivity.class);
        intent.putExtra("notice_type", noticeType);
        startActivity(intent);
        return true;
    }

    private void showPlanPromoIfNeeded() {
        // The dialog takes its badge, title, message and button texts from MyApplication.
        // markPlanPromoPopupShown is called as soon as show() has been queued, not when the dialog
        // is dismissed.
        if (!myApplication.shouldShowPlanPromoPopup()) {
            return;
        }
        PlanPromoDialogFragment.newInstance(
                myApplication.getPlanPromoBadge(),
                myApplication.getPlanPromoTitle(),
                myApplication.getPlanPromoMessage(),
                myApplication.getPlanPromoActionText(),
                myApplication.getPlanPromoDismissText(),
                true
        ).show(getSupportFragmentManager(), PlanPromoDialogFragment.TAG);
        myApplication.markPlanPromoPopupShown();
    }

    private void onBottomBarClick(int index) {
        // Home goes through navigateToTopTab, which also restores home chrome. The other entries
        // load a plain page whose toolbar title is the string passed to loadFrag. An unknown index
        // returns before selectBottomBar, so the highlight changes only for a handled tap.
        switch (index) {
            case BOTTOM_HOME:
                navigateToTopTab(TopNavigationComponent.Tab.HOME);
                break;
            case BOTTOM_WATCHLIST:
                loadFrag(new WatchListFragment(), getString(R.string.menu_watchlist), getSupportFragmentManager());
                break;
            case BOTTOM_ACCOUNT:
                loadFrag(new MyAccountFragment(), getString(R.string.account), getSupportFragmentManager());
                break;
            case BOTTOM_SETTING:
                loadFrag(new SettingFragment(), getString(R.string.menu_setting), getSupportFragmentManager());
                break;
            default:
                return;
        }
        selectBottomBar(index);
    }

    public void navigateToTopTab(TopNavigationComponent.Tab tab) {
        Fragment fragment;
        switch (tab) {
            case SERIES:
                fragment = new ShowFragment();
                break;
            case MOVIES:
                fragment = new MovieFragment();
                break;
            case CHANNELS:
                fragment = new TVFragment();
                break;
            case GENRES:
                fragment = new GenresFragment();
                break;
            case SPORTS:
                fragment = new SportFragment();
                break;
            case HOME:
                fragment = new HomeFragment();
                break;
            default:
                // No screen in the app serves this tab.
                return;
        }
        // The tab's enum name becomes the fragment tag, which isTopTabName later matches. loadFrag
        // first sets page chrome and a title, then setHomeChrome(true) overrides both and blanks
        // the title. As a result a tab always ends in home chrome, with the home bottom item
        // highlighted.
        loadFrag(fragment, tab.name(), getSupportFragmentManager());
        setHomeChrome(true);
        setCurrentTopTab(tab);
        selectBottomBar(BOTTOM_HOME);
    }

    public void setCurrentTopTab(TopNavigationComponent.Tab tab) {
        currentTopTab = tab;
    }

    /**
     * Replaces the content with the fragment, dropping any pushed pages. The shown fragment is
     * hidden first, so a tab leaves its full screen and stops its player before it goes.
     */
    public void loadFrag(Fragment fragment, String title, FragmentManager fm) {
        // Once the state is saved, a plain commit() would throw IllegalStateException. The request
        // is dropped instead, and the screen stays as it was.
        if (fm.isStateSaved()) {
            return;
        }
        if (fm.getBackStackEntryCount() > 0) {
            // Pops every back-stack entry at once and synchronously, so the container holds the
            // tab's own fragment before it is hidden and replaced.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment current = fm.findFragmentById(R.id.Container);
        if (current != null && !current.isHidden()) {
            // commitNow applies the hide before the replace is queued, so the outgoing fragment is
            // hidden while it is still attached.
            fm.beginTransaction().hide(current).commitNow();
        }
        // commit() runs the replace later on the main thread. The title doubles as the fragment
        // tag, which isTopTabShown checks.
        fm.beginTransaction().replace(R.id.Container, fragment, title).commit();
        setHomeChrome(false);
        setToolbarTitle(title);
    }

    /**
     * Home chrome: the tab draws its own top navigation and pads itself clear of the bottom bar,
     * so the toolbar goes, unless the tab puts actions in it (the sports filter). Otherwise a
     * toolbar with the page title sits above the content, which ends above the bottom bar.
     */
    public void setHomeChrome(boolean homeMode) {
        isHomeChrome = homeMode;
        updateToolbarVisibility();
        // For example, with homeMode false the container is padded by home_bottom_nav_height so
        // its last row ends above the bar. With homeMode true the padding is 0.
        int bottomPadding = homeMode ? 0 : getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height);
        container.setPadding(0, 0, 0, bottomPadding);
    }

    private void updateToolbarVisibility() {
        // The toolbar is visible on pages, and in home chrome only while the menu has a visible
        // item. In home chrome the title is blanked, so a tab that shows the toolbar for its
        // actions never shows an old page title.
        boolean visible = !isHomeChrome || toolbarHasActions;
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (isHomeChrome) {
            toolbar.setTitle("");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        // The flag is reset before the scan, so a tab that hides its last action makes the toolbar
        // go away again in home chrome.
        toolbarHasActions = false;
        for (int i = 0; i < menu.size(); i++) {
            toolbarHasActions |= menu.getItem(i).isVisible();
        }
        updateToolbarVisibility();
        return prepared;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void showBottomNavigation() {
        bottomNavigation.setVisibility(View.VISIBLE);
        // Resetting progress to 0 brings a bar that scrolling had slid away back fully opaque and
        // in place.
        setBottomNavigationScrollProgress(0f);
    }

    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(View.GONE);
    }

    /**
     * Progress 0 shows the bar, 1 slides it out below the screen; in between it fades as it goes.
     */
    public void setBottomNavigationScrollProgress(float progress) {
        // A bar hidden with GONE stays hidden while scrolling; only showBottomNavigation brings it
        // back.
        if (bottomNavigation.getVisibility() == View.GONE) {
            return;
        }
        float clamped = Math.max(0f, Math.min(1f, progress));
        // Before layout the height is 0, so the dimension resource is used instead. Example with a
        // 168 px bar: progress 0.5 gives alpha 0.5 and a 84 px shift down. Progress 1.4 clamps to
        // 1, which gives alpha 0 and a 168 px shift.
        float height = bottomNavigation.getHeight() > 0
                ? bottomNavigation.getHeight()
                : getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height);
        bottomNavigation.setAlpha(1f - clamped);
        bottomNavigation.setTranslationY(height * clamped);
        // At 0.995 and above the bar is INVISIBLE. It keeps its layout space but no longer takes
        // touches.
        bottomNavigation.setVisibility(clamped >= 0.995f ? View.INVISIBLE : View.VISIBLE);
    }

    public void resetBottomBar() {
        // -1 matches no index, so every item takes the inactive colour.
        selectBottomBar(-1);
    }

    private void selectBottomBar(int selected) {
        int activeColor = ContextCompat.getColor(this, R.color.bottom_bar_active);
        int inactiveColor = ContextCompat.getColor(this, R.color.bottom_bar_inactive);
        for (int i = 0; i < bottomBarItems.size(); i++) {
            ItemBottomBar item = bottomBarItems.get(i);
            int color = i == selected ? activeColor : inactiveColor;
            item.getImageView().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (item.hasTextView()) {
                item.getTextView().setTextColor(color);
            }
        }
    }

    /**
     * The Up arrow shows while at least one page is pushed.
     */
    private void onBackStackChanged() {
        boolean hasPushedPage = getSupportFragmentManager().getBackStackEntryCount() > 0;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasPushedPage);
        }
        // A tab shown again after its pushed page closes is not resumed, so its chrome is put
        // back here.
        if (!hasPushedPage && isTopTabShown()) {
            setHomeChrome(true);
            showBottomNavigation();
        }
    }

    private boolean isTopTabShown() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.Container);
        // The fragment's tag decides. Fragments loaded by navigateToTopTab carry their tab's enum
        // name as tag.
        return current != null && isTopTabName(current.getTag());
    }

    private static boolean isTopTabName(String name) {
        for (TopNavigationComponent.Tab tab : TopNavigationComponent.Tab.values()) {
            if (tab.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back closes a pushed page first, then returns to the home tab, then leaves.
     */
    private void handleBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }
        // From a page opened by the bottom bar, or from any tab other than home, back opens the
        // home tab. Only the home tab with no pushed page finishes the activity.
        if (!isTopTabShown() || currentTopTab != TopNavigationComponent.Tab.HOME) {
            navigateToTopTab(TopNavigationComponent.Tab.HOME);
            return;
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through the dispatcher, so it takes the same path as back, including
            // handleBack's pop of a pushed page.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The channels tab shows the premium dialog here. The channel list checks the unlock again on
     * the next tap, so nothing is replayed from here.
     */
    @Override
    public void onPremiumUnlockedByReward(String postId, String postType) {
    }
}
