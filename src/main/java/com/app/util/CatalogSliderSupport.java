/*
 * Builds and runs the hero carousel at the top of a fragment. JSON entries are turned into
 * ItemSlider objects, which are shown in a view pager with one indicator dot per slide and a hero
 * block holding a logo or title, a meta line and a description. Data moves through update(),
 * createSliderItem() and render(). render() sets up the adapter, indicators, hero text and the
 * six-second auto-advance, then asks for a detail payload for any slide whose description or meta
 * is missing. Each payload is applied to its ItemSlider in place, and the hero is rebound if that
 * slide is the one on screen. sliderList and the two key sets are shared by all of these paths,
 * and lifecycle calls must be forwarded: onResume/onPause start and stop the timer, and
 * onDestroyView drops the view references.
 */
package com.app.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.adapter.SliderAdapter;
import com.app.item.ItemSlider;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogSliderSupport {

    /**
     * Clamps the page offset to 0..1, then fades and shrinks pages as they move away from the
     * centre. The centred page (0) gets alpha 1 and scale 1. A page half off-screen (±0.5) gets
     * alpha 0.775 and scale 0.98. A page one full slot away gets alpha 0.55 and scale 0.96.
     */
    private static final ViewPager.PageTransformer HERO_FADE_TRANSFORMER = (page, position) -> {
        float absPosition = Math.min(1f, Math.abs(position));
        page.setAlpha(1f - (0.45f * absPosition));
        float scale = 1f - (0.04f * absPosition);
        page.setScaleX(scale);
        page.setScaleY(scale);
    };

    /**
     * The host fragment supplies the lifecycle check (isAdded), resources, strings and the
     * activity the adapter is built with.
     */
    private final Fragment fragment;
    /**
     * Pager and containers are nulled in onDestroyView. render() needs all three and returns early
     * without them, so a late update cannot touch a destroyed view tree.
     */
    private EnchantedViewPager viewPager;
    private RelativeLayout lytSlider;
    private LinearLayout llSliderIndicator;
    /**
     * Hero views are looked up once and may be null if the layout lacks them. bindHeroContent
     * needs the three text views and checks the logo and section for null itself.
     */
    private View heroMetaSection;
    private ImageView ivCatalogHeroLogo;
    private TextView tvCatalogHeroMeta;
    private TextView tvCatalogHeroTitle;
    private TextView tvCatalogHeroDescription;
    private SliderAdapter sliderAdapter;
    /**
     * Bound to the main looper, so the auto-advance runnable always changes the pager on the UI
     * thread.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<View> indicatorViews = new ArrayList<>();
    private final ArrayList<ItemSlider> sliderList = new ArrayList<>();
    /**
     * Both sets use keys of the form normalizedType_id, for example "Shows_42". "Pending" holds
     * keys with a request in flight. "Loaded" holds keys already answered or applied from cache,
     * so neither kind is requested again until update() or clear() empties the sets.
     */
    private final HashSet<String> pendingHydrationKeys = new HashSet<>();
    private final HashSet<String> loadedHydrationKeys = new HashSet<>();
    /**
     * Read on every bindHeroContent call. The setter does not rebind, so a change shows from the
     * next page change or render onward.
     */
    private boolean showHeroIdentity = true;
    /**
     * Each run advances one page, wrapping with modulo: with 3 slides, page 2 goes to 0. It then
     * reposts itself after 6000 ms, so only one chain exists. The chain ends once the fragment is
     * detached, the pager is gone, or fewer than two slides remain.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (!fragment.isAdded() || viewPager == null || sliderList.size() < 2) {
                return;
            }
            int nextItem = (viewPager.getCurrentItem() + 1) % sliderList.size();
            viewPager.setCurrentItem(nextItem, true);
            sliderHandler.postDelayed(this, 6000);
        }
    };
    /**
     * Fires for user swipes and for auto-advance alike, keeping the dots and hero text on the
     * selected page.
     */
    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateSliderIndicator(position, true);
        }
    };

    /**
     * rootView must already be inflated; any id the layout lacks leaves its field null. The custom
     * pager's removeScale/removeAlpha are called before the fade transformer is installed.
     * Offscreen limit 2 keeps two neighbours on each side alive, so they can show the fade while
     * swiping.
     */
    public CatalogSliderSupport(Fragment fragment, View rootView) {
        this.fragment = fragment;
        viewPager = rootView.findViewById(R.id.viewPager);
        lytSlider = rootView.findViewById(R.id.lytSlider);
        llSliderIndicator = rootView.findViewById(R.id.llSliderIndicator);
        heroMetaSection = rootView.findViewById(R.id.heroMetaSection);
        ivCatalogHeroLogo = rootView.findViewById(R.id.ivCatalogHeroLogo);
        tvCatalogHeroMeta = rootView.findViewById(R.id.tvCatalogHeroMeta);
        tvCatalogHeroTitle = rootView.findViewById(R.id.tvCatalogHeroTitle);
        tvCatalogHeroDescription = rootView.findViewById(R.id.tvCatalogHeroDescription);
        if (viewPager != null) {
            viewPager.removeScale();
            viewPager.removeAlpha();
            viewPager.setPageTransformer(false, HERO_FADE_TRANSFORMER);
            viewPager.setOffscreenPageLimit(2);
        }
        applyHeroSliderHeight();
    }

    /**
     * Emptying both key sets lets the next update fetch details again. render() then hides the
     * slider because the list is empty.
     */
    public void clear() {
        sliderList.clear();
        pendingHydrationKeys.clear();
        loadedHydrationKeys.clear();
        render();
    }

    public boolean hasSlides() {
        return !sliderList.isEmpty();
    }

    public void setShowHeroIdentity(boolean showHeroIdentity) {
        this.showHeroIdentity = showHeroIdentity;
    }

    /**
     * Restarts the 6-second countdown, so the first automatic move comes a full interval after
     * resuming.
     */
    public void onResume() {
        startAutoSlide();
    }

    public void onPause() {
        stopAutoSlide();
    }

    /**
     * Stops the timer and detaches the listener before dropping references. The hero text views
     * are kept. Responses that arrive afterwards still find viewPager null or the fragment
     * detached and do not rebind.
     */
    public void onDestroyView() {
        stopAutoSlide();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pendingHydrationKeys.clear();
        viewPager = null;
        lytSlider = null;
        llSliderIndicator = null;
    }

    /**
     * Replaces the slide set on every call, and response must be non-null. The "slider" array is
     * read at top level or, failing that, under a VIDEO_STREAMING_APP object. Entries that are not
     * objects, or that yield no usable image, are skipped. contentType selects which image keys
     * are tried and is the type used when an entry names none.
     */
    public void update(JSONObject response, JSONArray contentFallback, String contentType) {
        sliderList.clear();
        pendingHydrationKeys.clear();
        loadedHydrationKeys.clear();

        JSONArray sliderArray = response.optJSONArray("slider");
        if (sliderArray == null) {
            JSONObject root = response.optJSONObject("VIDEO_STREAMING_APP");
            if (root != null) {
                sliderArray = root.optJSONArray("slider");
            }
        }

        if (sliderArray != null && sliderArray.length() > 0) {
            for (int i = 0; i < sliderArray.length(); i++) {
                JSONObject object = sliderArray.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                ItemSlider item = createSliderItem(object, contentType);
                if (!TextUtils.isEmpty(item.getSliderImage())) {
                    sliderList.add(item);
                }
            }
        }

        // Only used when the slider array gave no usable slide. At most the first 8 entries are
        // read. With 20 fallback entries, 8 are examined, and fewer may survive the image check.
        if (sliderList.isEmpty() && contentFallback != null) {
            int fallbackLimit = Math.min(8, contentFallback.length());
            for (int i = 0; i < fallbackLimit; i++) {
                JSONObject object = contentFallback.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                ItemSlider item = createSliderItem(object, contentType);
                if (!TextUtils.isEmpty(item.getSliderImage())) {
                    sliderList.add(item);
                }
            }
        }

        render();
    }

    /**
     * The year is resolved once and passed into the meta resolver so that meta can fall back to
     * it. Meta uses the item's resolved type, not the caller's contentType.
     */
    private ItemSlider createSliderItem(JSONObject object, String contentType) {
        ItemSlider item = new ItemSlider();
        item.setId(firstAvailable(object,
                "slider_post_id", "video_id", "post_id", "show_id", "movie_id", "sport_id", "tv_id"));
        item.setSliderTitle(resolveSliderTitle(object));
        item.setSliderImage(resolvePosterImage(object, contentType));
        item.setSliderLogo(resolveSliderLogo(object));
        item.setSliderType(resolveSliderType(object, contentType));
        item.setSliderDescription(resolveSliderDescription(object));
        item.setSliderRating(resolveSliderRating(object));
        String sliderYear = resolveSliderYear(object);
        item.setSliderYear(sliderYear);
        item.setSliderMeta(resolveSliderMeta(object, item.getSliderType(), sliderYear));
        item.setPremium(isPremium(object));
        return item;
    }

    /**
     * Stops the timer before swapping adapters so the runnable never advances through a stale
     * list. A new SliderAdapter is built on each call. The listener is removed before being added
     * so repeated renders never register it twice. The view starts at slide 0 without animation.
     * Detail fetches for incomplete slides begin last.
     */
    private void render() {
        if (lytSlider == null || viewPager == null || llSliderIndicator == null) {
            return;
        }

        stopAutoSlide();

        if (sliderList.isEmpty()) {
            lytSlider.setVisibility(View.GONE);
            llSliderIndicator.removeAllViews();
            indicatorViews.clear();
            return;
        }

        lytSlider.setVisibility(View.VISIBLE);
        sliderAdapter = new SliderAdapter(fragment.requireActivity(), sliderList);
        viewPager.setAdapter(sliderAdapter);
        setupSliderIndicators(sliderList.size());
        updateSliderIndicator(0, false);
        bindHeroContent(0);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        startAutoSlide();
        hydrateMissingSliderContent();
    }

    /**
     * Creates one square dot per slide, sized home_indicator_size, with that same size as left and
     * right margin. Each dot starts in the inactive look. indicatorViews keeps the same order as
     * the container's children, so index i matches slide i.
     */
    private void setupSliderIndicators(int count) {
        llSliderIndicator.removeAllViews();
        indicatorViews.clear();

        for (int i = 0; i < count; i++) {
            View indicatorItem = new View(fragment.requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) fragment.getResources().getDimension(R.dimen.home_indicator_size),
                    (int) fragment.getResources().getDimension(R.dimen.home_indicator_size));
            int margin = Math.round(fragment.getResources().getDimension(R.dimen.home_indicator_size));
            params.setMargins(margin, 0, margin, 0);
            indicatorItem.setLayoutParams(params);
            indicatorItem.setBackgroundResource(R.drawable.bg_home_indicator_inactive);
            indicatorItem.setAlpha(0.72f);
            llSliderIndicator.addView(indicatorItem);
            indicatorViews.add(indicatorItem);
        }
    }

    /**
     * Called from render (animate false) and from page selection (animate true). Width and
     * background switch at once. Only alpha and scale animate, over 220 ms. The selected dot
     * widens to home_indicator_active_width at full alpha and scale. The others shrink to 0.88
     * scale at 0.72 alpha. The method finishes by rebinding the hero for the same position.
     */
    private void updateSliderIndicator(int position, boolean animate) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            View indicator = indicatorViews.get(i);
            // The modulo keeps the selection inside the dot range: with 4 dots, position 5 selects
            // dot 1. With no dots the loop body never runs.
            boolean isSelected = i == (indicatorViews.isEmpty() ? 0 : position % indicatorViews.size());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            params.width = (int) fragment.getResources().getDimension(isSelected ? R.dimen.home_indicator_active_width : R.dimen.home_indicator_size);
            params.height = (int) fragment.getResources().getDimension(R.dimen.home_indicator_size);
            indicator.setLayoutParams(params);
            indicator.setBackgroundResource(isSelected ? R.drawable.bg_home_indicator_active : R.drawable.bg_home_indicator_inactive);
            float targetAlpha = isSelected ? 1f : 0.72f;
            float targetScale = isSelected ? 1f : 0.88f;

            if (animate) {
                indicator.animate().alpha(targetAlpha).scaleX(targetScale).scaleY(targetScale).setDuration(220).start();
            } else {
                indicator.setAlpha(targetAlpha);
                indicator.setScaleX(targetScale);
                indicator.setScaleY(targetScale);
            }
        }
        bindHeroContent(position);
    }

    /**
     * Removes any queued run first, so calling this twice cannot start two chains. It does nothing
     * for a single slide or a detached fragment.
     */
    private void startAutoSlide() {
        stopAutoSlide();
        if (fragment.isAdded() && sliderList.size() > 1 && viewPager != null) {
            sliderHandler.postDelayed(sliderRunnable, 6000);
        }
    }

    private void stopAutoSlide() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * An entry with no title under any listed key shows the app name string instead of an empty
     * title.
     */
    private String resolveSliderTitle(JSONObject object) {
        String title = firstAvailable(object,
                "slider_title", "post_title", "video_title", "show_title", "movie_title", "sport_title", "tv_title", "title");
        return TextUtils.isEmpty(title) ? fragment.getString(R.string.app_name) : title;
    }

    /**
     * The key list follows the caller's contentType, not the item's own type. Within each list,
     * slider-specific and banner or backdrop keys are tried before poster keys. Movie and Shows
     * have their own lists. Any other type, such as Sports or LiveTV, uses the broader list that
     * includes sport and tv keys. An empty result makes update() drop the entry.
     */
    private String resolvePosterImage(JSONObject object, String contentType) {
        String normalizedType = resolveNormalizedType(contentType);
        if ("Movie".equals(normalizedType)) {
            return firstAvailableMedia(object,
                    "slider_image_android", "slider_mobile_poster", "slider_image_mobile", "slider_image", "slider_backdrop", "slider_banner", "slider_landscape",
                    "backdrop_path",
                    "video_banner_with_language", "video_banner_link", "movie_banner", "video_banner_image", "banner_image", "movie_image", "movie_image", "video_image", "video_image_thumb",
                    "video_poster_no_language", "video_poster_sem_idioma", "video_poster_semidioma", "movie_poster", "movie_poster", "movie_poster_link", "slider_poster",
                    "mobile_poster", "video_poster", "video_poster_link", "poster", "image");
        }
        if ("Shows".equals(normalizedType)) {
            return firstAvailableMedia(object,
                    "slider_image_android", "slider_mobile_poster", "slider_image_mobile", "slider_image", "slider_backdrop", "slider_banner", "slider_landscape",
                    "backdrop_path",
                    "video_banner_with_language", "video_banner_link", "show_banner", "video_banner_image", "banner_image", "show_thumb", "show_image", "video_image", "video_image_thumb",
                    "video_poster_no_language", "video_poster_sem_idioma", "video_poster_semidioma", "show_poster", "show_poster", "show_poster_link", "season_poster", "slider_poster",
                    "mobile_poster", "video_poster", "video_poster_link", "poster", "image");
        }
        return firstAvailableMedia(object,
                "slider_image_android", "slider_mobile_poster", "slider_image_mobile", "slider_image", "slider_backdrop", "slider_banner", "slider_landscape",
                "backdrop_path",
                "video_banner_with_language", "video_banner_link", "video_banner_image", "banner_image", "show_image", "movie_image", "sport_image", "tv_logo", "video_image", "video_image_thumb",
                "video_poster_no_language", "video_poster_sem_idioma", "video_poster_semidioma", "movie_poster", "show_poster", "season_poster", "sport_poster", "tv_poster", "slider_poster",
                "mobile_poster", "mobile_image", "video_poster", "video_poster_link", "poster", "post_image", "image");
    }

    /**
     * Values may be plain URLs or nested JSON; firstAvailableMedia walks both. An empty result
     * leaves the hero without a logo until a detail payload supplies one.
     */
    private String resolveSliderLogo(JSONObject object) {
        return firstAvailableMedia(object,
                "tmdb_logo_url", "logo_url", "video_logo", "movie_logo", "movie_logo_url",
                "show_logo", "show_logo_url", "series_logo", "series_logo_url", "serie_logo", "serie_logo_url",
                "logo_da_serie", "logo_da_serie_url", "logo_serie", "logo_serie_url",
                "show_logo_path", "series_logo_path", "serie_logo_path", "show_logo_image", "series_logo_image", "serie_logo_image",
                "title_logo", "title_logo_url", "sport_logo", "tv_logo", "tmdb_logo", "logo", "logo_url");
    }

    /**
     * Substring checks run in a fixed order, so "movie" wins first: "tv_movie" becomes Movie, and
     * "live_sports" becomes Sports because sport is tested before tv/live. When no raw type exists
     * or nothing matches, fallbackType is returned unchanged, even if it is not one of the four
     * labels.
     */
    private String resolveSliderType(JSONObject object, String fallbackType) {
        String rawType = firstAvailable(object, "slider_type", "video_type", "post_type");
        if (TextUtils.isEmpty(rawType)) {
            return fallbackType;
        }

        String normalized = rawType.trim().toLowerCase();
        if (normalized.contains("movie")) {
            return "Movie";
        }
        if (normalized.contains("show") || normalized.contains("series")) {
            return "Shows";
        }
        if (normalized.contains("sport")) {
            return "Sports";
        }
        if (normalized.contains("tv") || normalized.contains("live")) {
            return "LiveTV";
        }
        return fallbackType;
    }

    /**
     * HTML tags become spaces and whitespace runs collapse to one space. Text over 150 characters
     * keeps its first 147, trimmed, plus "...", so a 200-character text becomes 150. An empty
     * result yields the default description string, which the hydration checks treat as missing.
     */
    private String resolveSliderDescription(JSONObject object) {
        String description = firstAvailable(object,
                "slider_description", "show_info", "description", "description",
                "description", "overview", "description");
        description = description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        if (description.length() > 150) {
            description = description.substring(0, 147).trim() + "...";
        }
        return TextUtils.isEmpty(description) ? fragment.getString(R.string.home_slider_default_description) : description;
    }

    /**
     * Keeps only letters, digits and '+', then uppercases. A bare number of one or two digits gets
     * an "A" prefix, so "16" becomes "A16". Otherwise the first one- or two-digit run is used:
     * "PG-13" becomes "PG13", then "A13". Text without digits, such as "TV-MA", comes back as
     * "TVMA". Missing ratings give the default rating string.
     */
    private String resolveSliderRating(JSONObject object) {
        String rawRating = firstAvailable(object,
                "tmdb_content_rating", "tmdb_certification", "content_rating", "video_content_rating",
                "content_rating", "certification", "age_rating", "censor_rating", "rating");
        if (TextUtils.isEmpty(rawRating)) {
            return fragment.getString(R.string.home_rating_default);
        }
        String normalized = rawRating.replaceAll("[^0-9A-Za-z+]", "").toUpperCase();
        if (normalized.matches("\\d{1,2}")) {
            return "A" + normalized;
        }
        Matcher ratingMatcher = Pattern.compile("(\\d{1,2})").matcher(normalized);
        if (ratingMatcher.find()) {
            return "A" + ratingMatcher.group(1);
        }
        return normalized;
    }

    /**
     * Only the first non-empty access field counts, and it must equal "Paid" ignoring case.
     */
    private boolean isPremium(JSONObject object) {
        String access = firstAvailable(object,
                "video_access", "movie_access", "show_access", "sport_access", "tv_access", "post_access");
        return "Paid".equalsIgnoreCase(access);
    }

    /**
     * Returns the first four-digit run starting 19 or 20 anywhere in the value: "2023-05-01" gives
     * "2023". If there is none, it returns "".
     */
    private String resolveSliderYear(JSONObject object) {
        String rawDate = firstAvailable(object,
                "release_date", "first_air_date", "release_date", "date", "year");
        if (TextUtils.isEmpty(rawDate)) {
            return "";
        }
        Matcher yearMatcher = Pattern.compile("(19|20)\\d{2}").matcher(rawDate);
        if (yearMatcher.find()) {
            return yearMatcher.group();
        }
        return "";
    }

    /**
     * The branch is chosen per type. Shows use a season-count string when the count is above zero;
     * "3 seasons" gives the plural string with 3. Sports use date and category joined by two
     * spaces, or whichever exists. Movies use a duration. Otherwise, or when those are empty, the
     * year is used, then the default meta string.
     */
    private String resolveSliderMeta(JSONObject object, String type, String year) {
        if ("Shows".equalsIgnoreCase(type)) {
            int seasonCount = parsePositiveInt(firstAvailable(object,
                    "total_seasons", "season_count", "seasons", "number_of_seasons"));
            if (seasonCount > 0) {
                return seasonCount == 1
                        ? fragment.getString(R.string.home_season_single, 1)
                        : fragment.getString(R.string.home_season_plural, seasonCount);
            }
        } else if ("Sports".equalsIgnoreCase(type)) {
            String date = firstAvailable(object, "date", "release_date", "event_date");
            String category = firstAvailable(object, "category_name", "sport_category", "category");
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(category)) {
                return date + "  " + category;
            }
            if (!TextUtils.isEmpty(date)) {
                return date;
            }
            if (!TextUtils.isEmpty(category)) {
                return category;
            }
        } else if ("Movie".equalsIgnoreCase(type)) {
            String duration = firstAvailable(object, "movie_duration", "duration", "runtime");
            if (!TextUtils.isEmpty(duration)) {
                return duration;
            }
        }

        if (!TextUtils.isEmpty(year)) {
            return year;
        }
        return fragment.getString(R.string.home_meta_default);
    }

    /**
     * Takes the first run of up to three digits, so "12 seasons" gives 12 and "1234" gives 123.
     * Empty input, or input without digits, gives 0, which callers read as no count.
     */
    private int parsePositiveInt(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d{1,3})").matcher(rawValue);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Clamps position into the list, so position 7 with 5 slides shows slide 4. When
     * showHeroIdentity is off, the logo and title are hidden and cleared so an earlier slide's
     * identity does not remain. The three text views are required and the logo view is optional.
     */
    private void bindHeroContent(int position) {
        if (sliderList.isEmpty()) {
            if (heroMetaSection != null) {
                heroMetaSection.setVisibility(View.GONE);
            }
            return;
        }
        if (tvCatalogHeroTitle == null || tvCatalogHeroMeta == null || tvCatalogHeroDescription == null) {
            return;
        }

        int safeIndex = Math.max(0, Math.min(position, sliderList.size() - 1));
        ItemSlider item = sliderList.get(safeIndex);
        if (showHeroIdentity) {
            LogoViewBinder.bind(ivCatalogHeroLogo, tvCatalogHeroTitle, item.getSliderLogo(), "", false);
        } else {
            if (ivCatalogHeroLogo != null) {
                ivCatalogHeroLogo.setVisibility(View.GONE);
                ivCatalogHeroLogo.setImageDrawable(null);
            }
            if (tvCatalogHeroTitle != null) {
                tvCatalogHeroTitle.setVisibility(View.GONE);
                tvCatalogHeroTitle.setText("");
            }
        }
        tvCatalogHeroMeta.setText(buildMetaLine(item));

        // An empty or default description asks for details for this slide. The key sets keep
        // repeated binds, for example on every page change, from sending duplicate requests.
        String description = item.getSliderDescription();
        if (TextUtils.isEmpty(description)) {
            tvCatalogHeroDescription.setVisibility(View.GONE);
            requestSliderHydration(item);
        } else {
            tvCatalogHeroDescription.setVisibility(View.VISIBLE);
            tvCatalogHeroDescription.setText(description);
            if (fragment.getString(R.string.home_slider_default_description).equals(description)) {
                requestSliderHydration(item);
            }
        }

        if (heroMetaSection != null) {
            heroMetaSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per render for every slide whose text is incomplete, so details are fetched before
     * the user swipes to those slides.
     */
    private void hydrateMissingSliderContent() {
        for (ItemSlider item : sliderList) {
            if (item == null || !shouldHydrateSlider(item)) {
                continue;
            }
            requestSliderHydration(item);
        }
    }

    /**
     * A slide counts as incomplete if its description or meta is empty or still equals the
     * matching default string.
     */
    private boolean shouldHydrateSlider(ItemSlider item) {
        String defaultDescription = fragment.getString(R.string.home_slider_default_description);
        return TextUtils.isEmpty(item.getSliderDescription())
                || defaultDescription.equals(item.getSliderDescription())
                || TextUtils.isEmpty(item.getSliderMeta())
                || fragment.getString(R.string.home_meta_default).equals(item.getSliderMeta());
    }

    /**
     * The type label comes from the item's own type, and an item without an id is never fetched. A
     * cached payload without a "status" key is applied synchronously, once per key until the sets
     * are cleared. The hero is rebound only when the pager is showing that same id and type.
     * Otherwise a network request is sent, unless one is pending or the key is already loaded.
     */
    private void requestSliderHydration(ItemSlider item) {
        if (!fragment.isAdded()) {
            return;
        }

        String normalizedType = resolveNormalizedType(item.getSliderType());
        String postId = item.getId() == null ? "" : item.getId().trim();
        if (TextUtils.isEmpty(postId)) {
            return;
        }

        String requestKey = normalizedType + "_" + postId;
        JSONObject cachedPayload = AppStartupWarmup.getCachedSliderPayload(requestKey);
        if (cachedPayload != null && !cachedPayload.has("status")) {
            // Already applied; rebinding would call back into this method without end
            if (loadedHydrationKeys.contains(requestKey)) {
                return;
            }
            applySliderHydrationFromDetails(item, normalizedType, cachedPayload);
            loadedHydrationKeys.add(requestKey);
            if (viewPager != null && !sliderList.isEmpty()) {
                int currentIndex = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
                ItemSlider currentItem = sliderList.get(currentIndex);
                String currentId = currentItem.getId() == null ? "" : currentItem.getId().trim();
                if (postId.equals(currentId) && normalizedType.equals(resolveNormalizedType(currentItem.getSliderType()))) {
                    bindHeroContent(currentIndex);
                }
            }
            return;
        }

        if (pendingHydrationKeys.contains(requestKey) || loadedHydrationKeys.contains(requestKey)) {
            return;
        }

        pendingHydrationKeys.add(requestKey);
        String url;
        String idField;

        // resolveNormalizedType returns only these four labels; the default branch sends anything
        // else to the movie endpoint.
        switch (normalizedType) {
            case "Shows":
                url = Constant.SHOW_DETAILS_URL;
                idField = "show_id";
                break;
            case "Sports":
                url = Constant.SPORT_DETAILS_URL;
                idField = "sport_id";
                break;
            case "LiveTV":
                url = Constant.TV_DETAILS_URL;
                idField = "tv_id";
                break;
            case "Movie":
            default:
                url = Constant.MOVIE_DETAILS_URL;
                idField = "movie_id";
                break;
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        // The request body starts from an API object converted to a Gson tree. The id field for
        // the type is added, plus user_id, which is left empty when nobody is logged in. The whole
        // body is sent base64-encoded as the "data" parameter.
        JsonObject parameter = (JsonObject) new Gson().toJsonTree(new API());
        parameter.addProperty(idField, postId);
        MyApplication application = MyApplication.getInstance();
        parameter.addProperty("user_id", application.getIsLogin() ? application.getUserId_2() : "");
        params.put("data", API.toBase64(parameter.toString()));

        // On success the key moves from pending to loaded before any check. A null body, a
        // detached fragment, unparseable JSON or a payload carrying "status" therefore is not
        // retried. Only usable payloads are cached and applied. On failure the key leaves pending
        // only, so a later bind can try again.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pendingHydrationKeys.remove(requestKey);
                loadedHydrationKeys.add(requestKey);
                if (responseBody == null || !fragment.isAdded()) {
                    return;
                }
                try {
                    JSONObject fullResponse = new JSONObject(new String(responseBody));
                    JSONObject detailObject = extractPayloadObject(fullResponse);
                    if (detailObject == null || detailObject.has("status")) {
                        return;
                    }
                    AppStartupWarmup.cacheSliderPayload(requestKey, detailObject);
                    applySliderHydrationFromDetails(item, normalizedType, detailObject);
                    // Rebinds only if the pager still shows this exact item; the user may have
                    // swiped away while the request was running.
                    if (viewPager != null && !sliderList.isEmpty()) {
                        int currentIndex = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
                        ItemSlider currentItem = sliderList.get(currentIndex);
                        String currentId = currentItem.getId() == null ? "" : currentItem.getId().trim();
                        if (postId.equals(currentId) && normalizedType.equals(resolveNormalizedType(currentItem.getSliderType()))) {
                            bindHeroContent(currentIndex);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pendingHydrationKeys.remove(requestKey);
            }
        });
    }

    /**
     * Accepts VIDEO_STREAMING_APP either as an object or as an array, using its first element.
     * Anything else gives null, which the caller treats as nothing to apply.
     */
    private JSONObject extractPayloadObject(JSONObject fullResponse) {
        JSONObject root = fullResponse.optJSONObject("VIDEO_STREAMING_APP");
        if (root != null) {
            return root;
        }
        JSONArray rootArray = fullResponse.optJSONArray("VIDEO_STREAMING_APP");
        if (rootArray != null && rootArray.length() > 0) {
            return rootArray.optJSONObject(0);
        }
        return null;
    }

    /**
     * Mutates the item in place and overwrites a field only when the payload gives a non-empty
     * value, so existing values survive sparse payloads. Key choices depend on the type label.
     * Shows take meta from the season_list size: 1 gives the single-season string, 4 gives the
     * plural with 4.
     */
    private void applySliderHydrationFromDetails(ItemSlider item, String normalizedType, JSONObject detailObject) {
        String description;
        String rating;
        String year;
        String meta;

        switch (normalizedType) {
            case "Shows":
                description = firstAvailable(detailObject, "show_info", "show_info", "description");
                rating = resolveSliderRating(detailObject);
                year = resolveSliderYear(detailObject);
                JSONArray seasonList = detailObject.optJSONArray("season_list");
                if (seasonList != null && seasonList.length() > 0) {
                    meta = seasonList.length() == 1
                            ? fragment.getString(R.string.home_season_single, 1)
                            : fragment.getString(R.string.home_season_plural, seasonList.length());
                } else {
                    int seasonCount = parsePositiveInt(firstAvailable(detailObject,
                            "total_seasons", "season_count", "seasons", "number_of_seasons"));
                    // Without a season list, meta is the season string built by resolveSliderMeta
                    // when a positive count exists. Otherwise it is empty, which leaves the item's
                    // meta unchanged.
                    meta = seasonCount > 0 ? resolveSliderMeta(detailObject, normalizedType, year) : "";
                }
                break;
            case "Sports":
                description = firstAvailable(detailObject, "description", "description");
                rating = resolveSliderRating(detailObject);
                year = resolveSliderYear(detailObject);
                meta = firstAvailable(detailObject, "sport_duration", "sport_duration", "category_name", "category_name");
                break;
            case "LiveTV":
                description = firstAvailable(detailObject, "description", "description");
                rating = resolveSliderRating(detailObject);
                year = resolveSliderYear(detailObject);
                meta = firstAvailable(detailObject, "category_name", "category_name");
                break;
            case "Movie":
            default:
                description = firstAvailable(detailObject, "description", "description", "overview");
                rating = resolveSliderRating(detailObject);
                year = resolveSliderYear(detailObject);
                meta = firstAvailable(detailObject, "movie_duration", "movie_duration", "duration", "runtime");
                break;
        }

        // Uses the same cleanup and 150-character cap as resolveSliderDescription. There is no
        // default text here, so an empty result keeps the old description.
        description = description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        if (!TextUtils.isEmpty(description)) {
            if (description.length() > 150) {
                description = description.substring(0, 147).trim() + "...";
            }
            item.setSliderDescription(description);
        }
        // The default rating string never overwrites a rating the item already has.
        if (!TextUtils.isEmpty(rating) && !fragment.getString(R.string.home_rating_default).equals(rating)) {
            item.setSliderRating(rating);
        }
        if (!TextUtils.isEmpty(year)) {
            item.setSliderYear(year);
        }
        if (!TextUtils.isEmpty(meta)) {
            item.setSliderMeta(meta);
        }
        String logo = resolveSliderLogo(detailObject);
        if (!TextUtils.isEmpty(logo)) {
            item.setSliderLogo(logo);
        }
    }

    /**
     * Unlike resolveSliderType, this always returns one of four labels, with null or anything
     * unmatched becoming Movie. Show/series is tested before tv/live, so "tv series" gives Shows,
     * while "Live TV" gives LiveTV.
     */
    private String resolveNormalizedType(String contentType) {
        if (contentType == null) {
            return "Movie";
        }

        String normalized = contentType.trim().toLowerCase();
        if (normalized.contains("show") || normalized.contains("series")) {
            return "Shows";
        }
        if (normalized.contains("sport")) {
            return "Sports";
        }
        if (normalized.contains("tv") || normalized.contains("live")) {
            return "LiveTV";
        }
        return "Movie";
    }

    /**
     * Sets the slider and pager to 86% of the screen height in pixels; 2400 px gives 2064. Layout
     * params are reassigned only when the height differs. The method is skipped when the fragment
     * has no context, because getResources needs an attached fragment.
     */
    private void applyHeroSliderHeight() {
        if (lytSlider == null || viewPager == null || fragment.getContext() == null) {
            return;
        }

        int targetHeight = Math.round(fragment.getResources().getDisplayMetrics().heightPixels * 0.86f);
        ViewGroup.LayoutParams sliderParams = lytSlider.getLayoutParams();
        if (sliderParams != null && sliderParams.height != targetHeight) {
            sliderParams.height = targetHeight;
            lytSlider.setLayoutParams(sliderParams);
        }

        ViewGroup.LayoutParams pagerParams = viewPager.getLayoutParams();
        if (pagerParams != null && pagerParams.height != targetHeight) {
            pagerParams.height = targetHeight;
            viewPager.setLayoutParams(pagerParams);
        }
    }

    /**
     * Returns the first key whose value, as a trimmed string, is non-empty and not "null" in any
     * case. optString renders numbers as text, so an id of 42 gives "42". It never returns null,
     * so callers can call string methods directly.
     */
    private String firstAvailable(JSONObject object, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Only keys actually present are tried, in the order given. Each value may be a string, a
     * nested object or an array, and all of these are resolved by extractMediaCandidate.
     */
    private String firstAvailableMedia(JSONObject object, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !object.has(key)) {
                continue;
            }
            Object rawValue = object.opt(key);
            String candidate = extractMediaCandidate(rawValue, 0);
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Recursion stops past depth 4. Starting at 0, that allows five nested levels. Strings that
     * look like JSON objects or arrays are parsed and searched, and if parsing throws they are
     * judged as plain text. Objects try the preferred keys first, then every key in iteration
     * order. Arrays return the first element that yields a result. Numbers and booleans yield "".
     */
    private String extractMediaCandidate(Object rawValue, int depth) {
        if (rawValue == null || depth > 4) {
            return "";
        }

        if (rawValue instanceof String) {
            String value = ((String) rawValue).trim();
            if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
                return "";
            }

            if (value.startsWith("{")) {
                try {
                    JSONObject nestedObject = new JSONObject(value);
                    return extractMediaCandidate(nestedObject, depth + 1);
                } catch (Exception ignored) {
                }
            }

            if (value.startsWith("[")) {
                try {
                    JSONArray nestedArray = new JSONArray(value);
                    return extractMediaCandidate(nestedArray, depth + 1);
                } catch (Exception ignored) {
                }
            }

            // Plain strings are dropped when they look like placeholder images, for example a path
            // containing "noimage".
            return isInvalidImageCandidate(value) ? "" : value;
        }

        if (rawValue instanceof JSONObject) {
            JSONObject object = (JSONObject) rawValue;
            String[] nestedKeys = new String[]{
                    "logo_url", "url", "image_url", "image", "src", "path", "file", "value",
                    "tmdb_logo_url", "tmdb_logo_path", "show_logo", "series_logo", "serie_logo", "movie_logo", "video_logo",
                    "logo_da_serie", "logo_serie", "series_logo_url", "serie_logo_url",
                    "show_logo_path", "series_logo_path", "serie_logo_path",
                    "show_logo_image", "series_logo_image", "serie_logo_image",
                    "title_logo", "title_logo_url",
                    "movie_poster", "show_poster",
                    "poster", "thumbnail", "thumb", "logo", "logo_path", "logo_image"
            };
            for (String key : nestedKeys) {
                if (!object.has(key)) {
                    continue;
                }
                String nestedResult = extractMediaCandidate(object.opt(key), depth + 1);
                if (!TextUtils.isEmpty(nestedResult)) {
                    return nestedResult;
                }
            }

            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String nestedResult = extractMediaCandidate(object.opt(key), depth + 1);
                if (!TextUtils.isEmpty(nestedResult)) {
                    return nestedResult;
                }
            }
            return "";
        }

        if (rawValue instanceof JSONArray) {
            JSONArray array = (JSONArray) rawValue;
            for (int i = 0; i < array.length(); i++) {
                String nestedResult = extractMediaCandidate(array.opt(i), depth + 1);
                if (!TextUtils.isEmpty(nestedResult)) {
                    return nestedResult;
                }
            }
        }

        return "";
    }

    /**
     * Uses lowercase substring checks, so "…/Default-Poster.JPG" is rejected just like
     * "…/default-poster.jpg".
     */
    private boolean isInvalidImageCandidate(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        String normalized = value.trim().toLowerCase();
        return normalized.isEmpty()
                || "null".equals(normalized)
                || normalized.contains("placeholder.png")
                || normalized.contains("/placeholder")
                || normalized.contains("noimage")
                || normalized.contains("no-image")
                || normalized.contains("image-not-found")
                || normalized.contains("notfound")
                || normalized.contains("default-poster")
                || normalized.contains("default_image");
    }

    /**
     * Joins rating, year and meta with two spaces. The year is stripped from meta first to avoid
     * showing it twice. For example, rating "A16", year "2021" and meta "2021  Football" give "A16
     * 2021  Football". Meta equal to the year or to the default meta string is left out. If all
     * three parts are empty, the default meta string is returned.
     */
    private String buildMetaLine(ItemSlider item) {
        ArrayList<String> parts = new ArrayList<>(3);
        if (!TextUtils.isEmpty(item.getSliderRating())) {
            parts.add(item.getSliderRating());
        }
        if (!TextUtils.isEmpty(item.getSliderYear())) {
            parts.add(item.getSliderYear());
        }
        String sliderMeta = item.getSliderMeta();
        if (!TextUtils.isEmpty(sliderMeta) && !TextUtils.isEmpty(item.getSliderYear())) {
            sliderMeta = sliderMeta.replace(item.getSliderYear(), "").replaceAll("\\s{2,}", " ").trim();
        }
        if (!TextUtils.isEmpty(sliderMeta)
                && !sliderMeta.equals(item.getSliderYear())
                && !fragment.getString(R.string.home_meta_default).equals(sliderMeta)) {
            parts.add(sliderMeta);
        }
        if (parts.isEmpty()) {
            return fragment.getString(R.string.home_meta_default);
        }
        return TextUtils.join("  ", parts);
    }
}
