/*
 * Drives a top tab bar: it wires seven tab views and two action icons found under a root view,
 * highlights the active tab, slides an underline beneath it and scrolls the strip to center it.
 * Tab clicks first update the highlight through setActiveTab and then notify the registered
 * listener. The action icons forward to their own listeners. All listeners are read at click time,
 * so they can be set after construction. The root's top padding is rebuilt from the window's
 * status-bar and cutout inset plus an extra amount, while the other sides keep their layout
 * values.
 */
package com.app.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.truefutv.R;

import java.util.EnumMap;
import java.util.Map;

public class TopNavigationComponent {

    public enum Tab {
        HOME,
        SERIES,
        MOVIES,
        CHANNELS,
        GENRES,
        SPORTS,
        KIDS_FAMILY
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
    }

    private final View rootView;
    private final HorizontalScrollView topMenuScroll;
    private final View navUnderline;
    private final Map<Tab, TextView> tabs = new EnumMap<>(Tab.class);

    /**
     * Layout padding captured at construction, so every inset update restores these sides instead
     * of accumulating.
     */
    private final int basePaddingStart;
    private final int basePaddingEnd;
    private final int basePaddingBottom;

    /**
     * Starts as the layout's own top padding, so the inset is added on top of it until
     * applyTopInset replaces it.
     */
    private int extraTopPaddingPx;
    private OnTabSelectedListener onTabSelectedListener;
    private View.OnClickListener onNotificationClickListener;
    private View.OnClickListener onProfileClickListener;
    private Tab activeTab = Tab.HOME;

    public TopNavigationComponent(View rootView) {
        this.rootView = rootView;
        this.topMenuScroll = rootView.findViewById(R.id.hsTopMenu);
        this.navUnderline = rootView.findViewById(R.id.navUnderline);
        this.basePaddingStart = rootView.getPaddingStart();
        this.basePaddingEnd = rootView.getPaddingEnd();
        this.basePaddingBottom = rootView.getPaddingBottom();
        this.extraTopPaddingPx = rootView.getPaddingTop();

        tabs.put(Tab.HOME, rootView.findViewById(R.id.tabHome));
        tabs.put(Tab.SERIES, rootView.findViewById(R.id.tabSeries));
        tabs.put(Tab.MOVIES, rootView.findViewById(R.id.tabMovies));
        tabs.put(Tab.CHANNELS, rootView.findViewById(R.id.tabChannels));
        tabs.put(Tab.GENRES, rootView.findViewById(R.id.tabGenres));
        tabs.put(Tab.SPORTS, rootView.findViewById(R.id.tabSports));
        tabs.put(Tab.KIDS_FAMILY, rootView.findViewById(R.id.tabKidsFamily));

        // Genres is switched both ways here. The helper below only hides tabs and leaves the
        // others as the layout has them.
        TextView genresTab = tabs.get(Tab.GENRES);
        if (genresTab != null) {
            genresTab.setVisibility(Constant.isGenreMenu ? View.VISIBLE : View.GONE);
        }
        // The server's other menu switches hide their tabs the same way.
        hideTabIfMenuOff(Tab.SERIES, Constant.isShowMenu);
        hideTabIfMenuOff(Tab.MOVIES, Constant.isMovieMenu);
        hideTabIfMenuOff(Tab.CHANNELS, Constant.isTvMenu);
        hideTabIfMenuOff(Tab.SPORTS, Constant.isSportMenu);

        bindTabClicks();
        bindActionClicks();
        // Starts on HOME without animation.
        setActiveTab(Tab.HOME, false);

        // The listener returns the insets unconsumed so child views still receive them;
        // requestApplyInsets asks for a pass right away.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.displayCutout()).top;
            applyRootPadding(topInset);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    private void hideTabIfMenuOff(Tab tab, boolean menuOn) {
        TextView tabView = tabs.get(tab);
        if (tabView != null && !menuOn) {
            tabView.setVisibility(View.GONE);
        }
    }

    private void bindTabClicks() {
        for (Map.Entry<Tab, TextView> entry : tabs.entrySet()) {
            Tab tab = entry.getKey();
            TextView tabView = entry.getValue();
            if (tabView == null) {
                continue;
            }

            // Each found tab is made enabled, clickable and focusable whatever its layout
            // attributes, so it can be selected by touch or key navigation.
            tabView.setEnabled(true);
            tabView.setClickable(true);
            tabView.setFocusable(true);
            tabView.setOnClickListener(view -> {
                setActiveTab(tab, true);
                if (onTabSelectedListener != null) {
                    onTabSelectedListener.onTabSelected(tab);
                }
            });
        }
    }

    private void bindActionClicks() {
        ImageView notificationButton = rootView.findViewById(R.id.ivHomeNotification);
        ImageView profileButton = rootView.findViewById(R.id.ivHomeProfile);

        if (notificationButton != null) {
            notificationButton.setOnClickListener(view -> {
                if (onNotificationClickListener != null) {
                    onNotificationClickListener.onClick(view);
                }
            });
        }
        if (profileButton != null) {
            profileButton.setOnClickListener(view -> {
                if (onProfileClickListener != null) {
                    onProfileClickListener.onClick(view);
                }
            });
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public void setOnNotificationClickListener(View.OnClickListener listener) {
        this.onNotificationClickListener = listener;
    }

    public void setOnProfileClickListener(View.OnClickListener listener) {
        this.onProfileClickListener = listener;
    }

    public View getRootView() {
        return rootView;
    }

    public Tab getActiveTab() {
        return activeTab;
    }

    /**
     * Missing tab views are skipped. The chosen tab is drawn in opaque white and the rest in
     * partially transparent white. The underline move is posted so it runs after a layout pass has
     * given the tab its position and width.
     */
    public void setActiveTab(Tab tab, boolean animate) {
        activeTab = tab;

        for (Map.Entry<Tab, TextView> entry : tabs.entrySet()) {
            TextView tabView = entry.getValue();
            if (tabView == null) {
                continue;
            }
            if (entry.getKey() == tab) {
                tabView.setTextColor(0xFFFFFFFF);
                tabView.setAlpha(1f);
            } else {
                tabView.setTextColor(0xB3FFFFFF);
                tabView.setAlpha(0.95f);
            }
        }

        TextView active = tabs.get(tab);
        if (active == null) {
            return;
        }
        active.post(() -> moveUnderline(active, animate));
    }

    /**
     * Replaces the extra padding and applies it at once with the given inset. It then requests a
     * fresh insets pass so the listener reapplies it with the window's current inset.
     */
    public void applyTopInset(int topInset, int extraPadding) {
        this.extraTopPaddingPx = extraPadding;
        applyRootPadding(topInset);
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Negative insets count as zero. Example: inset 24 with extra 8 gives top padding 32.
     */
    private void applyRootPadding(int topInset) {
        rootView.setPaddingRelative(
                basePaddingStart,
                Math.max(0, topInset) + extraTopPaddingPx,
                basePaddingEnd,
                basePaddingBottom
        );
    }

    /**
     * A tab not yet measured (width 0) leaves the underline where it is. Animation runs only once
     * the underline has a real width; otherwise it snaps into place, which covers the first
     * placement. Width and horizontal offset move together over the same duration.
     */
    private void moveUnderline(TextView activeView, boolean animate) {
        int targetX = activeView.getLeft();
        int targetW = activeView.getWidth();
        if (targetW <= 0) {
            return;
        }

        ViewGroup.LayoutParams params = navUnderline.getLayoutParams();
        if (animate && navUnderline.getWidth() > 1) {
            ValueAnimator animator = ValueAnimator.ofInt(navUnderline.getWidth(), targetW);
            animator.setDuration(220);
            animator.addUpdateListener(animation -> {
                ViewGroup.LayoutParams current = navUnderline.getLayoutParams();
                current.width = (Integer) animation.getAnimatedValue();
                navUnderline.setLayoutParams(current);
            });
            animator.start();
            navUnderline.animate().translationX(targetX).setDuration(220).start();
        } else {
            params.width = targetW;
            navUnderline.setLayoutParams(params);
            navUnderline.setTranslationX(targetX);
        }

        centerActiveTab(activeView);
    }

    /**
     * Scrolls so the tab's center meets the viewport's center. Example: viewport 400 and a tab at
     * left 600 with width 100 give 600 - 150 = 450. Tabs near the start clamp to 0.
     */
    private void centerActiveTab(TextView activeView) {
        if (topMenuScroll == null) {
            return;
        }

        int viewportWidth = topMenuScroll.getWidth();
        int targetX = activeView.getLeft() - ((viewportWidth - activeView.getWidth()) / 2);
        topMenuScroll.smoothScrollTo(Math.max(targetX, 0), 0);
    }
}
