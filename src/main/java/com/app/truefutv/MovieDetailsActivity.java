/*
 * Shows one movie's detail screen. onCreate reads the movie id and optional poster and logo hints
 * from the intent and posts a Base64-wrapped details request. Its success callback fills the
 * shared itemMovie and the related, actor, director and genre lists, then displayData binds the
 * views and wires the actions. Media fields are resolved from many alternative JSON keys, with the
 * intent hints and a lazily parsed cached home payload as fallbacks, and normalised into absolute
 * URLs. initPlayer gates premium titles before setPlayer swaps the player-section fragment by
 * stream type. Full-screen and portrait-player layouts follow events from the global bus.
 */
package com.app.truefutv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.ActorDirectorAdapter;
import com.app.adapter.InfoAdapter;
import com.app.adapter.MoviePosterAdapter;
import com.app.cast.Casty;
import com.app.cast.MediaData;
import com.app.fragment.ChromecastScreenFragment;
import com.app.fragment.EmbeddedImageFragment;
import com.app.fragment.ExoPlayerFragment;
import com.app.fragment.PremiumContentDialogFragment;
import com.app.fragment.PremiumContentFragment;
import com.app.item.ItemActor;
import com.app.item.ItemMovie;
import com.app.item.ItemPlayer;
import com.app.item.ItemSubTitle;
import com.app.util.API;
import com.app.util.BannerAds;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.LogoViewBinder;
import com.app.util.NetworkUtils;
import com.app.util.PlayerUtil;
import com.app.util.RvOnClickListener;
import com.app.util.StatusBarUtil;
import com.app.util.StreamVariantUtil;
import com.app.util.WatchListClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailsActivity extends BaseActivity implements PremiumContentFragment.PremiumUnlockListener {

    /**
     * Movie id taken from the "Id" extra. It is sent as movie_id and also used for watch-list
     * calls, the premium dialog and reward-unlock lookups.
     */
    String Id;
    TextView textTitle, textSynopsis, tvGenreTag, tabRecommendations, tabDetails;
    LinearLayout lyt_not_found, lytActor, lytDirector, sectionRecommendations, sectionDetails;
    LinearLayout actionWatchList, actionRate, actionTrailer, mAdViewLayout;
    ImageView imgActionWatchList;
    RecyclerView rvRelated, rvActor, rvDirector, rvInfo;
    ArrayList<ItemMovie> mListItemRelated;
    ArrayList<ItemActor> mListItemActor, mListItemDirector;
    ArrayList<String> mListInfo;
    ArrayList<String> movieGenreList;
    MaterialButton btnPlayNow, btnDownload, btnServer1, btnServer2, btnServer3;
    ProgressBar mProgressBar;
    RelativeLayout lytParent;
    NestedScrollView nestedScrollView;
    Toolbar toolbar;
    MediaRouteButton mediaRouteButton;
    /**
     * Top margin of the scroll view as set by the layout. onCreate saves it so gotoPortraitScreen
     * can restore it when no player fragment is showing; the player layouts set the margin to 0.
     */
    private int defaultNestedScrollTopMargin = 0;

    ImageView imageTitleLogo;
    InfoAdapter infoAdapter;
    MoviePosterAdapter recommendationAdapter;
    ActorDirectorAdapter actorAdapter, directorAdapter;
    MyApplication myApplication;
    /**
     * Layout mode flags read by onBackPressed. Full screen is left first, then portrait player
     * mode, before normal back navigation happens.
     */
    boolean isFullScreen = false;
    boolean isPortraitPlayerMode = false;
    private FragmentManager fragmentManager;
    ItemMovie itemMovie;
    /**
     * Last height in pixels given to the player section by the two portrait sizing methods.
     */
    private int playerHeight;
    FrameLayout frameLayout;
    View heroOverlay;
    boolean isFromNotification = false;
    /**
     * True only when the user is logged in and has an active plan, as recomputed by
     * updateUserEntitlements on every details reply. It gates premium playback and the download
     * button.
     */
    boolean isPurchased = false;
    boolean isWatchList = false;
    boolean isUpcoming = false;
    /**
     * Set when a reward unlock is reported through onPremiumUnlockedByReward. It is one of the
     * three sources checked by hasRewardUnlockForCurrentMovie.
     */
    boolean isRewardUnlocked = false;
    /**
     * Poster and logo hints from the launching intent, already filtered by
     * resolveIntentMediaExtra. Each is empty when absent or not image-like, and each serves as a
     * fallback when the details reply lacks usable media.
     */
    private String preferredPosterFromIntent = "";
    private String preferredLogoFromIntent = "";
    /**
     * This client belongs to this screen alone, so the cancelAllRequests calls in getDetails,
     * onStop and onDestroy abort only its own details request.
     */
    private final AsyncHttpClient detailsClient = HttpClientProvider.newClient();
    /**
     * Parsed home payload and a flag marking that parsing was attempted.
     * getCachedHomePayloadObject parses at most once per activity; a failed or empty parse leaves
     * the object null and is not retried.
     */
    private JSONObject cachedHomePayloadObject;
    private boolean cachedHomePayloadResolved = false;
    /**
     * Caps on how many related titles, and how many actors or directors, are taken from the reply.
     * With 20 related entries, only the first 12 are kept.
     */
    private static final int MAX_RELATED_ITEMS = 12;
    private static final int MAX_CAST_ITEMS = 12;
    View tabFrame;
    View tabIndicator;
    private Casty casty;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that ViewPump's inflation interceptors apply to the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set transparent status bar before content view
        StatusBarUtil.setStatusBarTransparent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        // Registers for bus events before anything can post them, and onDestroy unregisters. The
        // full-screen and portrait-player subscribers below depend on this registration.
        GlobalBus.getBus().register(this);

        IsRTL.ifSupported(this);
        mAdViewLayout = findViewById(R.id.adView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The action bar shows neither an up arrow nor a title, so back handling goes through
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Hide nav icon to show only CAST button in toolbar
        toolbar.setNavigationIcon(null);

        myApplication = MyApplication.getInstance();
        fragmentManager = getSupportFragmentManager();
        Intent intent = getIntent();
        // The optional pref_image and pref_logo extras go through resolveIntentMediaExtra, which
        // keeps only image-like values and makes relative paths absolute.
        Id = intent.getStringExtra("Id");
        preferredPosterFromIntent = resolveIntentMediaExtra(intent.getStringExtra("pref_image"));
        preferredLogoFromIntent = resolveIntentMediaExtra(intent.getStringExtra("pref_logo"));
        // Only the presence of isNotification matters, not its value. It makes back navigation
        // open MainActivity instead of returning to the previous screen.
        if (intent.hasExtra("isNotification")) {
            isFromNotification = true;
        }

        // Cast session with mini controller
        casty = Casty.create(this).withMiniController();

        mediaRouteButton = findViewById(R.id.media_route_button_toolbar);
        if (mediaRouteButton != null) {
            // The toolbar cast button starts hidden, and each layout-mode method below sets it
            // hidden again.
            mediaRouteButton.setVisibility(View.GONE);
        }

        frameLayout = findViewById(R.id.playerSection);
        heroOverlay = findViewById(R.id.heroOverlay);
        // Sizes the player section for the poster preview before any content arrives; see
        // applyPortraitPlayerSize for the clamped height.
        applyPortraitPlayerSize();

        mListItemRelated = new ArrayList<>();
        mListItemActor = new ArrayList<>();
        mListItemDirector = new ArrayList<>();
        mListInfo = new ArrayList<>();
        movieGenreList = new ArrayList<>();
        lytActor = findViewById(R.id.lytActors);
        lytDirector = findViewById(R.id.lytDirector);
        rvActor = findViewById(R.id.rv_actor);
        rvDirector = findViewById(R.id.rv_director);
        rvInfo = findViewById(R.id.rv_info);
        itemMovie = new ItemMovie();
        // Seeds itemMovie with the intent hints so it carries a poster and logo before the reply
        // arrives. onSuccess overwrites both with the resolved values.
        if (!TextUtils.isEmpty(preferredPosterFromIntent)) {
            itemMovie.setMovieImage(preferredPosterFromIntent);
        }
        if (!TextUtils.isEmpty(preferredLogoFromIntent)) {
            itemMovie.setMovieLogo(normalizeLogoValue(preferredLogoFromIntent));
        }
        sectionRecommendations = findViewById(R.id.sectionRecommendations);
        sectionDetails = findViewById(R.id.sectionDetails);
        mProgressBar = findViewById(R.id.progressBar1);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        lytParent = findViewById(R.id.lytParent);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        // The cast assumes the scroll view sits in a RelativeLayout. Its layout-defined top margin
        // is remembered so it can be restored later.
        RelativeLayout.LayoutParams nestedLayoutParams = (RelativeLayout.LayoutParams) nestedScrollView.getLayoutParams();
        if (nestedLayoutParams != null) {
            defaultNestedScrollTopMargin = nestedLayoutParams.topMargin;
        }
        textTitle = findViewById(R.id.textTitle);
        imageTitleLogo = findViewById(R.id.imageTitleLogo);
        textSynopsis = findViewById(R.id.textSynopsis);
        tvGenreTag = findViewById(R.id.tvGenreTag);
        rvRelated = findViewById(R.id.rv_related);
        btnPlayNow = findViewById(R.id.btnPlayNow);
        btnDownload = findViewById(R.id.btnDownload);
        btnServer1 = findViewById(R.id.btnServer1);
        btnServer2 = findViewById(R.id.btnServer2);
        btnServer3 = findViewById(R.id.btnServer3);
        actionWatchList = findViewById(R.id.actionWatchList);
        actionRate = findViewById(R.id.actionRate);
        actionTrailer = findViewById(R.id.actionTrailer);
        imgActionWatchList = findViewById(R.id.imgActionWatchList);
        tabRecommendations = findViewById(R.id.tabRecommendations);
        tabDetails = findViewById(R.id.tabDetails);
        tabIndicator = findViewById(R.id.tabIndicator);
        tabFrame = findViewById(R.id.tabFrame);
        // This must come after lytParent and the ad container are looked up, because it changes
        // lytParent's layout rule and fills or clears the ad container.
        refreshBannerAdPlacement();

        // Each horizontal list sits inside the outer scroll view. Its own nested scrolling and
        // focus are therefore turned off, and item animations are removed.
        rvRelated.setHasFixedSize(true);
        rvRelated.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvRelated.setFocusable(false);
        rvRelated.setNestedScrollingEnabled(false);
        rvRelated.setItemAnimator(null);

        rvActor.setHasFixedSize(true);
        rvActor.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvActor.setFocusable(false);
        rvActor.setNestedScrollingEnabled(false);
        rvActor.setItemAnimator(null);

        rvDirector.setHasFixedSize(true);
        rvDirector.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvDirector.setFocusable(false);
        rvDirector.setNestedScrollingEnabled(false);
        rvDirector.setItemAnimator(null);

        rvInfo.setHasFixedSize(true);
        rvInfo.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvInfo.setFocusable(false);
        rvInfo.setNestedScrollingEnabled(false);
        rvInfo.setItemAnimator(null);

        // Installs the tab click handlers and, after the first layout pass, selects the
        // recommendations tab.
        setupTabs();

        // Without a connection, only a toast is shown and no request is made.
        if (NetworkUtils.isConnected(this)) {
            getDetails();
        } else {
            showToast(getString(R.string.conne_msg1));
        }

    }

    /**
     * Requests the movie's details and parses them into itemMovie and the lists. The body is a
     * single form field, data, holding the Base64 of a JSON object. That object is built from an
     * API instance's fields plus movie_id and user_id, where user_id is empty for guests.
     */
    private void getDetails() {
        // Cancel any pending request for this screen only
        detailsClient.cancelAllRequests(true);
        RequestParams params = new RequestParams();

        API api = new API();

        JsonObject json = (JsonObject) new Gson().toJsonTree(api);
        json.addProperty("movie_id", Id);
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");

        params.put("data", API.toBase64(json.toString()));

        detailsClient.post(Constant.MOVIE_DETAILS_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
                // Callbacks can arrive after the screen starts closing, so every callback returns
                // early instead of touching the views of a finishing activity.
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.VISIBLE);
                lytParent.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                lytParent.setVisibility(View.VISIBLE);
                // A null body is treated as an empty string. The JSONObject constructor then
                // throws, which ends in the not-found branch.
                String strResponse = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject objJson = new JSONObject(strResponse);
                    // Entitlements are updated from the top-level object before the movie payload
                    // is checked. Plan and ad status therefore change even when the reply then
                    // shows not-found.
                    updateUserEntitlements(objJson);

                    JSONObject jsonArray = objJson.getJSONObject("VIDEO_STREAMING_APP");

                    // An empty VIDEO_STREAMING_APP object goes to the else branch below and shows
                    // not-found.
                    if (jsonArray.length() > 0) {

                        // A "status" key marks a reply with no movie: only not-found is shown.
                        if (jsonArray.has("status")) {
                            lytParent.setVisibility(View.GONE);
                            lyt_not_found.setVisibility(View.VISIBLE);
                            return;
                        } else {

                            // These getBoolean and getString calls need their keys to be present.
                            // A missing in_watchlist, upcoming, video_quality, quality URL or
                            // subtitle key throws JSONException, which the catch turns into the
                            // not-found view. Fields read through getFirstAvailableValue or the
                            // opt methods default to empty or false instead.
                            isWatchList = jsonArray.getBoolean("in_watchlist");
                            isUpcoming = jsonArray.getBoolean("upcoming");

                            itemMovie.setMovieId(jsonArray.getString("movie_id"));
                            itemMovie.setMovieName(getFirstAvailableValue(jsonArray, "movie_title", "title"));
                            itemMovie.setMovieDescription(getFirstAvailableValue(jsonArray, "description", "movie_description", "overview"));
                            // The hero image falls back to the matching entry in the cached home
                            // payload when the reply's own choice is empty, a placeholder or
                            // banner-shaped. resolvePreferredPosterMedia then decides between that
                            // result and the intent hint.
                            String heroImage = resolveMovieHeroImage(jsonArray);
                            if (TextUtils.isEmpty(heroImage) || isInvalidImageCandidate(heroImage) || isBannerLikeUrl(heroImage)) {
                                String cachedHeroImage = resolveMovieHeroImageFromCachedHomePayload(itemMovie.getMovieId());
                                if (!TextUtils.isEmpty(cachedHeroImage)) {
                                    heroImage = cachedHeroImage;
                                }
                            }
                            itemMovie.setMovieImage(resolvePreferredPosterMedia(heroImage, preferredPosterFromIntent));
                            // Logos use the same cache fallback, but banner-shaped URLs are not
                            // rejected here. The details logo wins over the intent hint whenever
                            // it is usable, and the winner is normalised into an absolute URL.
                            String movieLogo = resolveMovieLogo(jsonArray);
                            if (TextUtils.isEmpty(movieLogo) || isInvalidImageCandidate(movieLogo)) {
                                String cachedLogo = resolveMovieLogoFromCachedHomePayload(itemMovie.getMovieId());
                                if (!TextUtils.isEmpty(cachedLogo)) {
                                    movieLogo = cachedLogo;
                                }
                            }
                            itemMovie.setMovieLogo(normalizeLogoValue(resolvePreferredLogoMedia(movieLogo, preferredLogoFromIntent)));
                            itemMovie.setMovieLanguage(getFirstAvailableValue(jsonArray, "language_name", "language_name"));
                            itemMovie.setMovieUrl(getFirstAvailableValue(jsonArray, "video_url", "video_url"));
                            itemMovie.setMovieUrl2(getFirstAvailableValue(jsonArray, "video_url2", "stream_url2", "backup_url"));
                            itemMovie.setMovieUrl3(getFirstAvailableValue(jsonArray, "video_url3", "stream_url3", "backup_url_2"));
                            itemMovie.setMovieType(getFirstAvailableValue(jsonArray, "video_type", "video_type"));
                            itemMovie.setMovieDuration(getFirstAvailableValue(jsonArray, "movie_duration", "duration"));
                            itemMovie.setMovieDate(getFirstAvailableValue(jsonArray, "release_date", "release_date"));
                            // Access is premium only when movie_access, or video_access if that is
                            // empty, equals Paid ignoring case. Any other value, including empty,
                            // means free.
                            itemMovie.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(jsonArray, "movie_access", "video_access")));
                            itemMovie.setDownload(jsonArray.optBoolean("download_enable", false));
                            itemMovie.setDownloadUrl(getFirstAvailableValue(jsonArray, "download_url"));
                            itemMovie.setMovieRating(getFirstAvailableValue(jsonArray, "imdb_rating", "imdb"));
                            itemMovie.setMovieShareLink(getFirstAvailableValue(jsonArray, "share_url", "share_url"));
                            itemMovie.setMovieTrailer(getFirstAvailableValue(jsonArray, "movies_trailer_url", "trailer_url"));
                            itemMovie.setMovieContentRating(getFirstAvailableValue(jsonArray, "content_rating", "content_rating", "tmdb_content_rating"));
                            itemMovie.setMovieView(getFirstAvailableValue(jsonArray, "views", "views"));
                            itemMovie.setQuality(jsonArray.getBoolean("video_quality"));
                            itemMovie.setSubTitle(jsonArray.getBoolean("subtitle_on_off"));
                            itemMovie.setQuality480(jsonArray.getString("video_url_480"));
                            itemMovie.setQuality720(jsonArray.getString("video_url_720"));
                            itemMovie.setQuality1080(jsonArray.getString("video_url_1080"));
                            itemMovie.setVastTagUrl(jsonArray.optString("vast_tag_url", ""));
                            // StreamVariantUtil fills in extra stream variants. The quality flag
                            // is then on when either the server flag or any parsed variant offers
                            // a quality choice.
                            StreamVariantUtil.parseInto(itemMovie, jsonArray);
                            itemMovie.setQuality(itemMovie.isQuality() || itemMovie.hasStreamVariants());
                            itemMovie.setSubTitleLanguage1(jsonArray.getString("subtitle_language1"));
                            itemMovie.setSubTitleUrl1(jsonArray.getString("subtitle_url1"));
                            itemMovie.setSubTitleLanguage2(jsonArray.getString("subtitle_language2"));
                            itemMovie.setSubTitleUrl2(jsonArray.getString("subtitle_url2"));
                            itemMovie.setSubTitleLanguage3(jsonArray.getString("subtitle_language3"));
                            itemMovie.setSubTitleUrl3(jsonArray.getString("subtitle_url3"));
                            // Progress is stored under the same movie_<id> key that getPlayerData
                            // gives the player, converted from seconds to milliseconds. For
                            // example, 95 seconds becomes 95000. Missing fields seed zeros.
                            myApplication.seedPlaybackProgress(
                                "movie_" + itemMovie.getMovieId(),
                                jsonArray.optLong("playback_position_seconds", 0L) * 1000L,
                                jsonArray.optLong("playback_duration_seconds", 0L) * 1000L,
                                jsonArray.optInt("progress_percent", 0)
                            );

                            // related_movies, actor_list, director_list and genre_list must all be
                            // present, because a missing array throws and shows not-found. Related
                            // and cast lists are cut at their caps; genres are not.
                            JSONArray jsonArrayRelated = jsonArray.getJSONArray("related_movies");
                            if (jsonArrayRelated.length() != 0) {
                                int relatedLimit = Math.min(jsonArrayRelated.length(), MAX_RELATED_ITEMS);

                                for (int i = 0; i < relatedLimit; i++) {
                                    JSONObject objJsonRelated = jsonArrayRelated.getJSONObject(i);

                                    ItemMovie objItem = new ItemMovie();
                                    objItem.setMovieId(objJsonRelated.getString("movie_id"));
                                    objItem.setMovieName(objJsonRelated.getString("movie_title"));
                                    // Related posters use a different order from the hero image,
                                    // with thumbnails first; see resolveRelatedMoviePoster.
                                    objItem.setMovieImage(resolveRelatedMoviePoster(objJsonRelated));
                                    objItem.setMovieLogo(resolveMovieLogo(objJsonRelated));
                                    objItem.setMovieDuration(objJsonRelated.getString("movie_duration"));
                                    objItem.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(objJsonRelated, "movie_access", "video_access")));
                                    mListItemRelated.add(objItem);
                                }
                            }

                            JSONArray jsonArrayActor = jsonArray.getJSONArray("actor_list");
                            if (jsonArrayActor.length() != 0) {
                                int actorLimit = Math.min(jsonArrayActor.length(), MAX_CAST_ITEMS);
                                for (int i = 0; i < actorLimit; i++) {
                                    JSONObject objJsonActor = jsonArrayActor.getJSONObject(i);

                                    ItemActor objItem = new ItemActor();
                                    // Actors and directors share ItemActor and read the same
                                    // ad_id, ad_name and ad_image keys.
                                    objItem.setActorId(objJsonActor.getString("ad_id"));
                                    objItem.setActorName(objJsonActor.getString("ad_name"));
                                    objItem.setActorImage(objJsonActor.getString("ad_image"));

                                    mListItemActor.add(objItem);
                                }
                            }

                            JSONArray jsonArrayDirector = jsonArray.getJSONArray("director_list");
                            if (jsonArrayDirector.length() != 0) {
                                int directorLimit = Math.min(jsonArrayDirector.length(), MAX_CAST_ITEMS);
                                for (int i = 0; i < directorLimit; i++) {
                                    JSONObject objJsonDirector = jsonArrayDirector.getJSONObject(i);

                                    ItemActor objItem = new ItemActor();
                                    objItem.setActorId(objJsonDirector.getString("ad_id"));
                                    objItem.setActorName(objJsonDirector.getString("ad_name"));
                                    objItem.setActorImage(objJsonDirector.getString("ad_image"));

                                    mListItemDirector.add(objItem);
                                }
                            }

                            JSONArray jsonArrayGenre = jsonArray.getJSONArray("genre_list");
                            if (jsonArrayGenre.length() != 0) {
                                for (int i = 0; i < jsonArrayGenre.length(); i++) {
                                    JSONObject objJsonDirector = jsonArrayGenre.getJSONObject(i);

                                    movieGenreList.add(objJsonDirector.getString("genre_name"));
                                }
                            }
                        }

                        // Views are bound only after every field and list has been parsed, so a
                        // parse failure partway through never binds a half-filled movie.
                        displayData();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        lytParent.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // Any JSON shape problem, including a body that is not JSON, ends here and
                    // shows the not-found layout.
                    e.printStackTrace();
                    mProgressBar.setVisibility(View.GONE);
                    lytParent.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isActivityAlive()) {
                    return;
                }
                // Network and HTTP errors get the same not-found layout as unparseable replies.
                mProgressBar.setVisibility(View.GONE);
                lytParent.setVisibility(View.GONE);
                lyt_not_found.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Binds the parsed movie to the views and wires every action. The info chips are the content
     * rating (or a default string when it is empty or null), the release date, and the duration
     * when it is non-empty. Only the first genre is shown, and sections whose lists are empty are
     * hidden.
     */
    private void displayData() {
        setTitle("");
        prefetchDetailImages();
        LogoViewBinder.bind(imageTitleLogo, textTitle, itemMovie.getMovieLogo(), resolveMovieDisplayTitle(), true);
        mListInfo.clear();
        String contentRating = itemMovie.getMovieContentRating();
        if (TextUtils.isEmpty(contentRating) || "null".equalsIgnoreCase(contentRating)) {
            contentRating = getString(R.string.home_rating_default);
        }
        mListInfo.add(contentRating);
        mListInfo.add(itemMovie.getMovieDate());
        if (!itemMovie.getMovieDuration().isEmpty() && !itemMovie.getMovieDuration().equals("null")) {
            mListInfo.add(itemMovie.getMovieDuration());
        }
        infoAdapter = new InfoAdapter(mListInfo);
        rvInfo.setAdapter(infoAdapter);
        textSynopsis.setText(sanitizeSynopsis(itemMovie.getMovieDescription()));
        if (movieGenreList.isEmpty()) {
            tvGenreTag.setText(getString(R.string.movie_genre_default));
        } else {
            tvGenreTag.setText(movieGenreList.get(0));
        }

        // HLS links that point to YouTube or Vimeo get their own movie type
        if (itemMovie.getMovieType().equals("HLS") && !itemMovie.getMovieUrl().isEmpty()) {
            if (PlayerUtil.isYoutubeUrl(itemMovie.getMovieUrl())) {
                itemMovie.setMovieType("Youtube");
            } else if (PlayerUtil.isVimeoUrl(itemMovie.getMovieUrl())) {
                itemMovie.setMovieType("Vimeo");
            }
        }

        // The HLS reclassification above runs first because initServerButtons and setPlayer both
        // branch on the movie type. A URL reclassified as Youtube or Vimeo gets no server buttons.
        showHeroPreview();
        initPrimaryPlayButton();
        initServerButtons();
        initDownload();
        initWatchList();
        initTrailerPlayer();
        initQuickActions();

        // Opening a related title starts this activity again with the new id.
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an earlier instance of this class in
        // the task, instead of stacking them.
        if (!mListItemRelated.isEmpty()) {
            recommendationAdapter = new MoviePosterAdapter(mListItemRelated, R.layout.row_movie_recommend_item, false, false);
            rvRelated.setAdapter(recommendationAdapter);
            recommendationAdapter.setOnItemClickListener(position -> {
                String movieId = mListItemRelated.get(position).getMovieId();
                Intent intent = new Intent(this, MovieDetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Id", movieId);
                startActivity(intent);
            });
            recommendationAdapter.setOnOverflowClickListener(this::showRecommendationOverflow);
        } else {
            sectionRecommendations.setVisibility(View.GONE);
        }

        // Actor and director taps open the same detail screen, told apart by the isActor extra.
        if (!mListItemActor.isEmpty()) {
            actorAdapter = new ActorDirectorAdapter(this, mListItemActor);
            rvActor.setAdapter(actorAdapter);
            actorAdapter.setOnItemClickListener(new RvOnClickListener() {
                @Override
                public void onItemClick(int position) {
                    String adId = mListItemActor.get(position).getActorId();
                    String adName = mListItemActor.get(position).getActorName();

                    Intent intent = new Intent(MovieDetailsActivity.this, ActorDirectorDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("adId", adId);
                    intent.putExtra("adName", adName);
                    intent.putExtra("isActor", true);
                    startActivity(intent);
                }
            });
        } else {
            lytActor.setVisibility(View.GONE);
        }

        if (!mListItemDirector.isEmpty()) {
            directorAdapter = new ActorDirectorAdapter(this, mListItemDirector);
            rvDirector.setAdapter(directorAdapter);
            directorAdapter.setOnItemClickListener(new RvOnClickListener() {
                @Override
                public void onItemClick(int position) {
                    String adId = mListItemDirector.get(position).getActorId();
                    String adName = mListItemDirector.get(position).getActorName();

                    Intent intent = new Intent(MovieDetailsActivity.this, ActorDirectorDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("adId", adId);
                    intent.putExtra("adName", adName);
                    intent.putExtra("isActor", false);
                    startActivity(intent);
                }
            });
        } else {
            lytDirector.setVisibility(View.GONE);
        }

        // The cast listener is set only once details are bound, because both callbacks use
        // itemMovie. Connecting goes through the premium check to the cast screen; disconnecting
        // returns to local playback of the primary URL.
        casty.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {
            @Override
            public void onConnected() {
                initCastPlayer();
            }

            @Override
            public void onDisconnected() {
                initPlayer();
            }
        });
    }

    /**
     * Asks ImageLoader to prefetch the hero image in both poster and banner form, the logo once,
     * and up to MAX_RELATED_ITEMS related posters. Related entries without an image are skipped.
     */
    private void prefetchDetailImages() {
        if (!TextUtils.isEmpty(itemMovie.getMovieImage())) {
            ImageLoader.prefetchPoster(itemMovie.getMovieImage());
            ImageLoader.prefetchBanner(itemMovie.getMovieImage());
        }
        if (!TextUtils.isEmpty(itemMovie.getMovieLogo())) {
            ImageLoader.prefetch(itemMovie.getMovieLogo());
        }

        ArrayList<String> relatedPosters = new ArrayList<>();
        int relatedCount = Math.min(MAX_RELATED_ITEMS, mListItemRelated.size());
        for (int i = 0; i < relatedCount; i++) {
            ItemMovie relatedMovie = mListItemRelated.get(i);
            if (relatedMovie != null && !TextUtils.isEmpty(relatedMovie.getMovieImage())) {
                relatedPosters.add(relatedMovie.getMovieImage());
            }
        }
        ImageLoader.prefetchAllPosters(relatedPosters, MAX_RELATED_ITEMS);
    }

    /**
     * The icon reflects isWatchList from the reply, and each tap goes through
     * toggleWatchListState.
     */
    private void initWatchList() {
        updateWatchListActionIcon();
        actionWatchList.setOnClickListener(v -> toggleWatchListState());
    }

    /**
     * Puts the poster fragment in the player section with no stream URL, so the hero image shows
     * until playback starts. commitAllowingStateLoss lets this run from a network callback even
     * after state has been saved.
     */
    private void showHeroPreview() {
        EmbeddedImageFragment embeddedImageFragment = EmbeddedImageFragment.newInstance("", itemMovie.getMovieImage(), false);
        fragmentManager
                .beginTransaction()
                .replace(R.id.playerSection, embeddedImageFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Trailers open in a separate activity as non-live streams. An empty trailer URL only shows a
     * toast.
     */
    private void initTrailerPlayer() {
        actionTrailer.setOnClickListener(v -> {
            if (itemMovie.getMovieTrailer().isEmpty()) {
                showToast(getString(R.string.stream_not_found));
            } else {
                String url = itemMovie.getMovieTrailer();
                Intent objIntent = new Intent(this, TrailerExoPlayerActivity.class);
                objIntent.putExtra("streamUrl", url);
                objIntent.putExtra("isLive", false);
                startActivity(objIntent);
            }
        });
    }

    /**
     * Play now always asks for the primary URL; the premium gate lives in initPlayer.
     */
    private void initPrimaryPlayButton() {
        btnPlayNow.setOnClickListener(v -> initPlayer(itemMovie.getMovieUrl()));
    }

    /**
     * Each server button passes its own URL. An empty one falls back to the primary URL inside
     * initPlayer.
     */
    private void initServerButtons() {
        updateServerButtons();
        btnServer1.setOnClickListener(v -> initPlayer(itemMovie.getMovieUrl()));
        btnServer2.setOnClickListener(v -> initPlayer(itemMovie.getMovieUrl2()));
        btnServer3.setOnClickListener(v -> initPlayer(itemMovie.getMovieUrl3()));
    }

    /**
     * Server buttons appear only for the Local, URL and HLS types. Server 1 shows only when an
     * alternative exists. With url2 set and url3 empty, servers 1 and 2 show and 3 stays hidden;
     * with neither alternative, all three stay hidden.
     */
    private void updateServerButtons() {
        boolean localHlsOrUrlType = isServerSelectableMovieType(itemMovie.getMovieType());
        btnServer1.setVisibility(localHlsOrUrlType && (!TextUtils.isEmpty(itemMovie.getMovieUrl2()) || !TextUtils.isEmpty(itemMovie.getMovieUrl3())) ? View.VISIBLE : View.GONE);
        btnServer2.setVisibility(localHlsOrUrlType && !TextUtils.isEmpty(itemMovie.getMovieUrl2()) ? View.VISIBLE : View.GONE);
        btnServer3.setVisibility(localHlsOrUrlType && !TextUtils.isEmpty(itemMovie.getMovieUrl3()) ? View.VISIBLE : View.GONE);
    }

    private boolean isServerSelectableMovieType(String movieType) {
        return "Local".equals(movieType)
            || "URL".equals(movieType)
            || "HLS".equals(movieType);
    }

    private void initQuickActions() {
        actionRate.setOnClickListener(v -> openRatingDialog());
    }

    /**
     * The first selection is posted because moveTabIndicator reads the tab's left edge and width,
     * which are zero until layout. It also skips the animation so the indicator appears in place.
     */
    private void setupTabs() {
        tabRecommendations.setOnClickListener(v -> setActiveTab(true, true));
        tabDetails.setOnClickListener(v -> setActiveTab(false, true));
        tabRecommendations.post(() -> setActiveTab(true, false));
    }

    /**
     * Text colours are ARGB. The active tab is opaque white; the inactive one is white at alpha
     * 0x99, about 60 percent.
     */
    private void setActiveTab(boolean recommendationTab, boolean animate) {
        sectionRecommendations.setVisibility(recommendationTab ? View.VISIBLE : View.GONE);
        sectionDetails.setVisibility(recommendationTab ? View.GONE : View.VISIBLE);
        tabRecommendations.setTextColor(recommendationTab ? 0xFFFFFFFF : 0x99FFFFFF);
        tabDetails.setTextColor(recommendationTab ? 0x99FFFFFF : 0xFFFFFFFF);
        moveTabIndicator(recommendationTab ? tabRecommendations : tabDetails, animate);
    }

    /**
     * Matches the indicator's width to the target tab and moves it to the tab's left edge by
     * translation. On taps the move is animated over 220 ms.
     */
    private void moveTabIndicator(TextView targetTab, boolean animate) {
        if (tabIndicator == null || targetTab == null) {
            return;
        }
        int targetX = targetTab.getLeft();
        int targetWidth = targetTab.getWidth();
        ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
        params.width = targetWidth;
        tabIndicator.setLayoutParams(params);
        if (animate) {
            tabIndicator.animate().translationX(targetX).setDuration(220).start();
        } else {
            tabIndicator.setTranslationX(targetX);
        }
    }

    private void openRatingDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rating, null, false);
        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBarMovie);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.movie_rate_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.movie_rate_action), (dialog, which) -> showToast(getString(R.string.rating_feedback_message)))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        ratingBar.setRating(4f);
    }

    /**
     * Guests get a toast and are sent to sign-in with the movie id and post type as extras;
     * offline taps only show a toast. Otherwise the current isWatchList value goes to
     * WatchList.applyWatch, and the status it reports back replaces the flag and redraws the icon.
     */
    private void toggleWatchListState() {
        if (!myApplication.getIsLogin()) {
            showToast(getString(R.string.login_first_watch_list));
            Intent intent = new Intent(this, SignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isOtherScreen", true);
            intent.putExtra("postId", Id);
            intent.putExtra("postType", "Movies");
            startActivity(intent);
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }
        new WatchList(this).applyWatch(isWatchList, Id, "Movies", new WatchListClickListener() {
            @Override
            public void onItemClick(boolean status, String message) {
                isWatchList = status;
                updateWatchListActionIcon();
            }
        });
    }

    /**
     * Shows the remove icon while the movie is listed and the add icon otherwise, tinted white in
     * both cases.
     */
    private void updateWatchListActionIcon() {
        int resId = isWatchList ? R.drawable.ic_watch_list_remove : R.drawable.ic_quick_add;
        imgActionWatchList.setImageResource(resId);
        imgActionWatchList.setColorFilter(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Positions outside the related list are ignored before the list is indexed.
     */
    private void showRecommendationOverflow(View anchorView, int position) {
        if (position < 0 || position >= mListItemRelated.size()) {
            return;
        }
        ItemMovie relatedMovie = mListItemRelated.get(position);
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_movie_card_actions, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_movie_card_watchlist) {
                // The card's own list state is not known here, so the tapped movie is added.
                toggleWatchList(myApplication, relatedMovie.getMovieId(), "Movies", false,
                        (status, message) -> showToast(message));
                return true;
            }
            if (item.getItemId() == R.id.action_movie_card_share) {
                shareMovie(relatedMovie);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Shares the title plus the movie's share link through the system chooser. When the link is
     * empty, a deep link built from the movie id is used instead.
     */
    private void shareMovie(ItemMovie movie) {
        String deepLink = "utvneo://movie/" + movie.getMovieId();
        String shareUrl = !TextUtils.isEmpty(movie.getMovieShareLink()) ? movie.getMovieShareLink() : deepLink;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, movie.getMovieName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, movie.getMovieName() + "\n" + shareUrl);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    /**
     * Converts HTML markup to plain text and caps it at 260 characters. A 300-character text keeps
     * its first 257 characters, trimmed, followed by three dots. Null gives an empty string.
     */
    private String sanitizeSynopsis(String description) {
        if (description == null) {
            return "";
        }
        String plainText = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        if (plainText.length() > 260) {
            return plainText.substring(0, 257).trim() + "...";
        }
        return plainText;
    }

    // init Player
    private void initPlayer() {
        // Starts playback from the primary URL; used after a cast disconnect and after a reward
        // unlock.
        initPlayer(itemMovie.getMovieUrl());
    }

    /**
     * Falls back to the primary URL when given none. Premium titles play only with a purchased
     * plan or a reward unlock; otherwise the premium dialog opens instead.
     */
    private void initPlayer(String movieUrl) {
        if (TextUtils.isEmpty(movieUrl)) {
            movieUrl = itemMovie.getMovieUrl();
        }
        // check movie access type Free/Paid
        if (itemMovie.isPremium()) {
            if (isPurchased || hasRewardUnlockForCurrentMovie()) {
                setPlayer(movieUrl);
            } else {
                showPremiumContentDialog("Movies");
            }
        } else {
            setPlayer(movieUrl);
        }
    }

    /**
     * Applies the same premium gate as initPlayer, but on success shows the cast screen instead of
     * a local player.
     */
    private void initCastPlayer() {
        // check movie access type Free/Paid
        if (itemMovie.isPremium()) {
            if (isPurchased || hasRewardUnlockForCurrentMovie()) {
                castScreen();
            } else {
                showPremiumContentDialog("Movies");
            }
        } else {
            castScreen();
        }
    }

    /**
     * Does nothing when the activity is closing, or when a logged-in user is shown an
     * expired-membership notice instead. It also does nothing when a dialog tagged
     * PremiumContentDialog is already attached, so repeated taps do not stack dialogs.
     */
    private void showPremiumContentDialog(String postType) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (myApplication.getIsLogin() && showMembershipExpiredNoticeIfNeeded(myApplication)) {
            return;
        }
        Fragment existingDialog = fragmentManager.findFragmentByTag("PremiumContentDialog");
        if (existingDialog != null) {
            return;
        }
        PremiumContentDialogFragment.newInstance(Id, postType)
                .show(fragmentManager, "PremiumContentDialog");
    }

    // init movie download
    private void initDownload() {
        // The download button shows for downloadable free titles. For downloadable premium titles
        // it shows only when isPurchased, so reward unlocks do not count here. A tap opens the
        // download URL in any app that handles it, with toasts for an empty URL or no such app.
        if (itemMovie.isDownload()) {
            if (itemMovie.isPremium()) {
                if (isPurchased) {
                    btnDownload.setVisibility(View.VISIBLE);
                } else {
                    btnDownload.setVisibility(View.GONE);
                }
            } else {
                btnDownload.setVisibility(View.VISIBLE);
            }
        } else {
            btnDownload.setVisibility(View.GONE);
        }

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (itemMovie.getDownloadUrl().isEmpty()) {
                    showToast(getString(R.string.download_not_found));
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(itemMovie.getDownloadUrl())));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(MovieDetailsActivity.this, getString(R.string.invalid_download), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // play movie conditions
    private void setPlayer(String movieUrl) {
        // Picks the fragment for the player section. An upcoming title or a missing URL shows the
        // poster. Local, URL and HLS go to the cast screen while casting and to ExoPlayerFragment
        // otherwise. Youtube and Vimeo use ExoPlayerFragment even while casting, and Embed shows a
        // thumbnail fragment carrying its URL. After each ExoPlayerFragment commit, runOnCommit
        // switches to full screen.
        if (TextUtils.isEmpty(movieUrl)) {
            movieUrl = itemMovie.getMovieUrl();
        }

        if (TextUtils.isEmpty(movieUrl) || isUpcoming) {
            // no playable stream: show the poster image instead of the player
            EmbeddedImageFragment embeddedImageFragment = EmbeddedImageFragment.newInstance(itemMovie.getMovieUrl(), itemMovie.getMovieImage(), false);
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.playerSection, embeddedImageFragment)
                    .commitAllowingStateLoss();
        } else {
            switch (itemMovie.getMovieType()) {
                case "URL":
                case "Local":
                case "HLS":

                    if (casty.isConnected()) {
                        castScreen();
                    } else {
                        // exo Player
                        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getPlayerData(movieUrl));
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.playerSection, exoPlayerFragment)
                            .runOnCommit(this::openPlayerInFullscreen)
                                .commitAllowingStateLoss();
                    }

                    break;

                case "Youtube":
                case "Vimeo":

                    // exo Player
                    ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getPlayerData(movieUrl));
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.playerSection, exoPlayerFragment)
                        .runOnCommit(this::openPlayerInFullscreen)
                            .commitAllowingStateLoss();
                    break;
                case "Embed":

                    // show thumbnail
                    EmbeddedImageFragment embeddedFragment = EmbeddedImageFragment.newInstance(movieUrl, itemMovie.getMovieImage(), true);
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.playerSection, embeddedFragment)
                            .commitAllowingStateLoss();

                    break;
            }
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here and unregistering from the bus keep callbacks and events from reaching
        // this activity after it is gone.
        detailsClient.cancelAllRequests(true);
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The details request is cancelled whenever the screen leaves view; onRestart reloads it
        // if it never finished.
        detailsClient.cancelAllRequests(true);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A details request cancelled in onStop left the progress bar showing; load again.
        if (mProgressBar.getVisibility() == View.VISIBLE && NetworkUtils.isConnected(this)) {
            getDetails();
        }
    }

    /**
     * Bus subscriber for full-screen changes, including the events that openPlayerInFullscreen and
     * onBackPressed post. Entering full screen clears portrait player mode, so the two modes are
     * never active together.
     */
    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreenVideo) {
        isFullScreen = fullScreenVideo.isFullScreen();
        if (isFullScreen) {
            isPortraitPlayerMode = false;
        }
        if (fullScreenVideo.isFullScreen()) {
            gotoFullScreen();
        } else {
            gotoPortraitScreen();
        }

    }

    /**
     * Null events are ignored. Enabling enters the inline portrait player; disabling has effect
     * only while that mode is active, see exitPortraitPlayerMode.
     */
    @Subscribe
    public void onPortraitPlayerMode(Events.PortraitPlayerMode playerModeEvent) {
        if (playerModeEvent == null) {
            return;
        }
        if (playerModeEvent.isEnabled()) {
            enterPortraitPlayerMode();
        } else {
            exitPortraitPlayerMode();
        }
    }

    /**
     * Restores the normal portrait layout. With an ExoPlayerFragment in the player section, the
     * scroll margin becomes 0, the hero overlay hides and the inline 16:9 size applies. Otherwise
     * the layout margin and overlay return with the taller poster size. Sizing is posted so it
     * runs after the orientation and window-flag changes are issued.
     */
    private void gotoPortraitScreen() {
        isPortraitPlayerMode = false;
        nestedScrollView.setVisibility(View.VISIBLE);
        boolean hasPlayerContent = hasActivePlayerFragment();
        setNestedScrollTopMargin(hasPlayerContent ? 0 : defaultNestedScrollTopMargin);
        if (heroOverlay != null) {
            heroOverlay.setVisibility(hasPlayerContent ? View.GONE : View.VISIBLE);
        }
        // The banner is recomputed because full screen hid the ad container.
        refreshBannerAdPlacement();
        exitImmersivePlayerMode();
        if (mediaRouteButton != null) {
            mediaRouteButton.setVisibility(View.GONE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        frameLayout.post(hasPlayerContent ? this::applyPortraitInlinePlayerSize : this::applyPortraitPlayerSize);
    }

    /**
     * Hides the scroll content, overlay and ads, and stretches the player section to fill its
     * parent. It then sets the window's full-screen flag and requests landscape.
     */
    private void gotoFullScreen() {
        // Set screen to full screen.
        isPortraitPlayerMode = false;
        nestedScrollView.setVisibility(View.GONE);
        if (heroOverlay != null) {
            heroOverlay.setVisibility(View.GONE);
        }
        mAdViewLayout.setVisibility(View.GONE);
        enterImmersivePlayerMode();
        if (mediaRouteButton != null) {
            mediaRouteButton.setVisibility(View.GONE);
        }
        frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Poster-mode height is 82 percent of the screen width, clamped between 44 and 56 percent of
     * the screen height. On a 1080 by 2400 pixel display, 886 is below the 1056 minimum, so the
     * section becomes 1056 pixels tall.
     */
    private void applyPortraitPlayerSize() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int preferredHeight = Math.round(getResources().getDisplayMetrics().widthPixels * 0.82f);
        int minHeight = Math.round(screenHeight * 0.44f);
        int maxHeight = Math.round(screenHeight * 0.56f);
        playerHeight = Math.min(Math.max(preferredHeight, minHeight), maxHeight);
        frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
    }

    /**
     * Inline player height is the 16:9 height for the screen width, clamped between 34 and 48
     * percent of the screen height. On a 1080 by 2400 display, the 16:9 height of 608 is raised to
     * the 816 minimum.
     */
    private void applyPortraitInlinePlayerSize() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int preferredHeight = Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
        int minHeight = Math.round(screenHeight * 0.34f);
        int maxHeight = Math.round(screenHeight * 0.48f);
        playerHeight = Math.max(minHeight, Math.min(maxHeight, preferredHeight));
        frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
    }

    /**
     * Shows the player inline in portrait, with the toolbar, overlay, cast button and ads hidden
     * and the scroll view pulled up to the top. It clears isFullScreen so that back navigation
     * leaves this mode next.
     */
    private void enterPortraitPlayerMode() {
        isPortraitPlayerMode = true;
        isFullScreen = false;
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if (heroOverlay != null) {
            heroOverlay.setVisibility(View.GONE);
        }
        if (mediaRouteButton != null) {
            mediaRouteButton.setVisibility(View.GONE);
        }
        if (mAdViewLayout != null) {
            mAdViewLayout.setVisibility(View.GONE);
        }
        nestedScrollView.setVisibility(View.VISIBLE);
        setNestedScrollTopMargin(0);
        enterImmersivePlayerMode();
        frameLayout.post(this::applyPortraitInlinePlayerSize);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Leaves portrait player mode only when it is active, so a disable event in any other state
     * does not reset the layout.
     */
    private void exitPortraitPlayerMode() {
        if (!isPortraitPlayerMode) {
            return;
        }
        isPortraitPlayerMode = false;
        gotoPortraitScreen();
    }

    /**
     * Runs through runOnCommit once a player fragment transaction commits. The post defers the bus
     * event to a later main-thread pass and drops it if the activity is closing; getFullScreen
     * then receives the event here.
     */
    private void openPlayerInFullscreen() {
        frameLayout.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            isFullScreen = true;
            Events.FullScreen fullScreenVideo = new Events.FullScreen();
            fullScreenVideo.setFullScreen(true);
            GlobalBus.getBus().post(fullScreenVideo);
        });
    }

    /**
     * Skips the layout request when the margin already has the wanted value.
     */
    private void setNestedScrollTopMargin(int topMargin) {
        if (nestedScrollView == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nestedScrollView.getLayoutParams();
        if (layoutParams == null || layoutParams.topMargin == topMargin) {
            return;
        }
        layoutParams.topMargin = topMargin;
        nestedScrollView.setLayoutParams(layoutParams);
    }

    /**
     * Back unwinds one layer at a time. It posts a leave-full-screen event or a
     * disable-portrait-player event, so every bus subscriber updates. A screen opened from a
     * notification opens MainActivity and finishes; otherwise normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isFullScreen) {
            Events.FullScreen fullScreenVideo = new Events.FullScreen();
            fullScreenVideo.setFullScreen(false);
            GlobalBus.getBus().post(fullScreenVideo);
        } else if (isPortraitPlayerMode) {
            Events.PortraitPlayerMode playerModeEvent = new Events.PortraitPlayerMode();
            playerModeEvent.setEnabled(false);
            GlobalBus.getBus().post(playerModeEvent);
        } else if(isFromNotification){
            Intent intent = new Intent(MovieDetailsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // CAST button is handled via MediaRouteButton in the layout
        return false;
    }

    /**
     * Up navigation follows the same layered rules as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the player section holds an ExoPlayerFragment. A poster, embed or cast
     * fragment counts as no active player.
     */
    private boolean hasActivePlayerFragment() {
        return fragmentManager != null && fragmentManager.findFragmentById(R.id.playerSection) instanceof ExoPlayerFragment;
    }

    private void shareMovieDetails() {
        String movieName = itemMovie != null ? itemMovie.getMovieName() : getString(R.string.app_name);
        String shareLink = itemMovie != null ? itemMovie.getMovieShareLink() : "";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, movieName);
        if (shareLink != null && !shareLink.trim().isEmpty()) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, movieName + "\n" + shareLink);
        } else {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, movieName);
        }
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    /**
     * Sends the primary URL, title and hero image to the connected cast device for Local, URL and
     * HLS titles. Other types only show a toast.
     */
    private void playViaCast() {
        if (itemMovie.getMovieType().equals("Local")
                || itemMovie.getMovieType().equals("URL")
                || itemMovie.getMovieType().equals("HLS")) {
            // Load the media on the cast device and play it
            casty.getPlayer().loadMediaAndPlay(createSampleMediaData(
                itemMovie.getMovieUrl(),
                itemMovie.getMovieName(),
                itemMovie.getMovieImage()
            ));

        } else {
            showToast(getResources().getString(R.string.cast_youtube));
        }
    }

    // build the media data sent to the cast device
    private MediaData createSampleMediaData(String videoURL, String title, String imageURL) {
        return new MediaData.Builder(videoURL)
                .setStreamType(1)
                .setContentType(getType(videoURL))
                .setMediaType(1)
                .setTitle(title)
                .setSubtitle(getString(R.string.app_name))
                .addPhotoUrl(imageURL)
                .build();
    }

    /**
     * Only a URL ending exactly in .mp4 is labelled video/mp4; every other URL is sent with the
     * HLS playlist type.
     */
    private String getType(String url) {
        if (url.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/x-mpegurl";
    }

    /**
     * Returns the value of the first key in the given order whose trimmed value is neither empty
     * nor the text null. Missing keys are skipped, and if no key qualifies the result is empty.
     * For {"movie_title":"null","title":" A "} with keys movie_title then title, the result is A.
     */
    private String getFirstAvailableValue(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            String value = jsonObject.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Tries the logo keys in order and takes the first usable media value, keeping banner-shaped
     * URLs; see extractMediaCandidate. The result is then made absolute by normalizeLogoValue.
     */
    private String resolveMovieLogo(JSONObject jsonObject) {
        return normalizeLogoValue(findFirstMediaValue(
                jsonObject,
                false,
                "tmdb_logo_url",
                "movie_logo",
                "movie_logo_url",
                "movie_logo_link",
                "series_logo",
                "series_logo_url",
                "title_logo",
                "title_logo_url",
                "tmdb_logo",
                "tmdb_logo_url",
                "tmdb_logo_path",
                "logo",
                "logo_url",
                "logo_path",
                "logo_image",
                "video_logo",
                "logo_url",
                "video_logo"
        ));
    }

    /**
     * Picks the hero image in this order: a poster without language text, a Portuguese poster, a
     * plain poster, a no-language thumbnail, then any thumbnail. The first non-empty candidate is
     * upgraded by promotePosterQuality; if there is none, the result is empty.
     */
    private String resolveMovieHeroImage(JSONObject jsonObject) {
        String noLanguagePoster = findFirstImageValue(
                jsonObject,
                false,
                "movie_poster_sem_idioma",
                "movie_poster_semidioma",
                "movie_poster_no_language",
                "movie_poster_without_language",
                "video_poster_no_language",
                "video_poster_sem_idioma",
                "video_poster_semidioma",
                "poster_sem_idioma",
                "poster_semidioma",
                "poster_no_language",
                "poster_without_language",
                "movie_clean_poster",
                "clean_poster"
        );
        if (!TextUtils.isEmpty(noLanguagePoster)) {
            return promotePosterQuality(noLanguagePoster);
        }
        String portuguesePoster = resolvePortugueseMoviePoster(jsonObject);
        if (!TextUtils.isEmpty(portuguesePoster)) {
            return promotePosterQuality(portuguesePoster);
        }
        String poster = findFirstImageValue(
                jsonObject,
                false,
                "movie_poster",
                "movie_poster",
                "movie_poster_link",
                "video_poster",
                "video_poster_link",
                "poster",
                "poster_image",
                "poster_url",
                "post_image"
        );
        if (!TextUtils.isEmpty(poster)) {
            return promotePosterQuality(poster);
        }
        String noLanguageThumb = resolveMovieNoLanguageThumbnail(jsonObject);
        if (!TextUtils.isEmpty(noLanguageThumb)) {
            return promotePosterQuality(noLanguageThumb);
        }
        String languageThumb = resolveMovieLanguageThumbnail(jsonObject);
        if (!TextUtils.isEmpty(languageThumb)) {
            return promotePosterQuality(languageThumb);
        }
        return "";
    }

    /**
     * Thumbnail keys marked as free of language text, in preference order.
     */
    private String resolveMovieNoLanguageThumbnail(JSONObject jsonObject) {
        return findFirstImageValue(
                jsonObject,
                false,
                "movie_thumb_sem_idioma",
                "movie_thumb_semidioma",
                "movie_thumb_no_language",
                "movie_thumb_without_language",
                "movie_thumbnail_sem_idioma",
                "movie_thumbnail_semidioma",
                "movie_thumbnail_no_language",
                "movie_thumbnail_without_language",
                "video_thumbnail_sem_idioma",
                "video_thumbnail_semidioma",
                "video_thumbnail_no_language",
                "thumbnail_sem_idioma",
                "thumbnail_semidioma",
                "thumbnail_no_language",
                "thumbnail_without_language",
                "thumb_sem_idioma",
                "thumb_semidioma",
                "thumb_no_language",
                "thumb_without_language"
        );
    }

    /**
     * General thumbnail keys. They are the hero image's last resort and the first choice for
     * related posters.
     */
    private String resolveMovieLanguageThumbnail(JSONObject jsonObject) {
        return findFirstImageValue(
                jsonObject,
                false,
                "movie_thumb",
                "movie_thumb_image",
                "movie_thumbnail",
                "movie_thumb_url",
                "movie_thumbnail_url",
                "movie_thumb_android",
                "movie_thumb_image_android",
                "video_image_thumb",
                "video_thumb_image",
                "video_thumbnail",
                "thumbnail_image",
                "thumbnail_url",
                "thumb_image_android",
                "thumb_url",
                "thumbnail",
                "thumb",
                "thumb_image"
        );
    }

    /**
     * Looks up the movie in the cached home payload and applies the same hero or logo rules to
     * that object. The result is empty when the id is empty or no matching object exists.
     */
    private String resolveMovieHeroImageFromCachedHomePayload(String movieId) {
        JSONObject movieObject = findMovieObjectInCachedHomePayload(movieId);
        return movieObject == null ? "" : resolveMovieHeroImage(movieObject);
    }

    private String resolveMovieLogoFromCachedHomePayload(String movieId) {
        JSONObject movieObject = findMovieObjectInCachedHomePayload(movieId);
        return movieObject == null ? "" : resolveMovieLogo(movieObject);
    }

    /**
     * Needs a non-empty id and a parsed home payload; otherwise the result is null.
     */
    private JSONObject findMovieObjectInCachedHomePayload(String movieId) {
        if (TextUtils.isEmpty(movieId)) {
            return null;
        }
        JSONObject homeObject = getCachedHomePayloadObject();
        if (homeObject == null) {
            return null;
        }
        return findMovieObjectRecursive(homeObject, movieId, 0);
    }

    /**
     * Depth-first search through objects and arrays for a matching object. The object's id comes
     * from the first usable of movie_id, video_id, post_id, content_id or id; it must equal
     * movieId and pass looksLikeMovieContentObject. Nodes nested deeper than 8 levels are not
     * visited, and the first match in key iteration order wins.
     */
    private JSONObject findMovieObjectRecursive(Object node, String movieId, int depth) {
        if (node == null || depth > 8) {
            return null;
        }

        if (node instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) node;
            String jsonMovieId = getFirstAvailableValue(jsonObject, "movie_id", "movie_id", "video_id", "post_id", "content_id", "id");
            if (movieId.equals(jsonMovieId) && looksLikeMovieContentObject(jsonObject)) {
                return jsonObject;
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                Object child = jsonObject.opt(keys.next());
                JSONObject found = findMovieObjectRecursive(child, movieId, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) node;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject found = findMovieObjectRecursive(jsonArray.opt(i), movieId, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keeps series entries that share the id from matching. A type containing show or series is
     * rejected and one containing movie is accepted; otherwise some movie-style field must be
     * present. For {"id":"42","video_type":"HLS"} neither rule applies, so the object is rejected.
     */
    private boolean looksLikeMovieContentObject(JSONObject jsonObject) {
        String type = getFirstAvailableValue(jsonObject, "video_type", "home_type", "content_type", "show_type");
        String normalizedType = type == null ? "" : type.trim().toLowerCase(Locale.US);
        if (normalizedType.contains("show") || normalizedType.contains("series")) {
            return false;
        }
        if (normalizedType.contains("movie")) {
            return true;
        }
        return !TextUtils.isEmpty(getFirstAvailableValue(jsonObject,
                "movie_id",
                "movie_id",
                "movie_poster",
                "movie_thumb",
                "movie_thumbnail",
                "movie_image",
                "movie_logo",
                "tmdb_logo_url",
                "logo_url",
                "video_logo"));
    }

    /**
     * Parses MyApplication's home payload lazily and only once. The flag is set before parsing, so
     * empty text or a parse failure caches null. A payload that is a JSON array uses its first
     * element if that element is an object.
     */
    private JSONObject getCachedHomePayloadObject() {
        if (cachedHomePayloadResolved) {
            return cachedHomePayloadObject;
        }
        cachedHomePayloadResolved = true;
        if (myApplication == null) {
            return null;
        }
        String payload = myApplication.getHomePayload();
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            String trimmedPayload = payload.trim();
            if (trimmedPayload.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(trimmedPayload);
                cachedHomePayloadObject = jsonArray.length() > 0 ? jsonArray.optJSONObject(0) : null;
            } else {
                cachedHomePayloadObject = new JSONObject(trimmedPayload);
            }
        } catch (Exception e) {
            cachedHomePayloadObject = null;
        }
        return cachedHomePayloadObject;
    }

    /**
     * Chooses between the details poster and the intent hint in four tiers. First comes a usable
     * non-banner details value, then a usable non-banner hint, then a banner-shaped details value,
     * then a banner-shaped hint. For example, if details give a backdrop URL and the hint is a
     * poster path, the hint wins.
     */
    private String resolvePreferredPosterMedia(String detailsPoster, String fallbackPoster) {
        String detailsValue = resolveIntentMediaExtra(detailsPoster);
        if (!TextUtils.isEmpty(detailsValue) && !isInvalidImageCandidate(detailsValue) && !isBannerLikeUrl(detailsValue)) {
            return detailsValue;
        }

        String fallbackValue = resolveIntentMediaExtra(fallbackPoster);
        if (!TextUtils.isEmpty(fallbackValue) && !isInvalidImageCandidate(fallbackValue) && !isBannerLikeUrl(fallbackValue)) {
            return fallbackValue;
        }

        if (!TextUtils.isEmpty(detailsValue) && !isInvalidImageCandidate(detailsValue)) {
            return detailsValue;
        }
        if (!TextUtils.isEmpty(fallbackValue) && !isInvalidImageCandidate(fallbackValue)) {
            return fallbackValue;
        }
        return "";
    }

    /**
     * Logos use only two tiers, details first, with no banner check. Both values pass through
     * resolveIntentMediaExtra, so strings that are not image-like are dropped.
     */
    private String resolvePreferredLogoMedia(String detailsLogo, String fallbackLogo) {
        String detailsValue = resolveIntentMediaExtra(detailsLogo);
        if (!TextUtils.isEmpty(detailsValue) && !isInvalidImageCandidate(detailsValue)) {
            return detailsValue;
        }

        String fallbackValue = resolveIntentMediaExtra(fallbackLogo);
        if (!TextUtils.isEmpty(fallbackValue) && !isInvalidImageCandidate(fallbackValue)) {
            return fallbackValue;
        }
        return "";
    }

    /**
     * The title falls back to the app name when the movie has none; LogoViewBinder receives it
     * along with the logo.
     */
    private String resolveMovieDisplayTitle() {
        if (!TextUtils.isEmpty(itemMovie.getMovieName())) {
            return itemMovie.getMovieName();
        }
        return getString(R.string.app_name);
    }

    private String resolveMovieThumbnail(JSONObject jsonObject) {
        String portuguesePoster = resolvePortugueseMoviePoster(jsonObject);
        if (!TextUtils.isEmpty(portuguesePoster)) {
            return promotePosterQuality(portuguesePoster);
        }
        String noLanguagePoster = findFirstImageValue(
                jsonObject,
                false,
                "movie_poster_sem_idioma",
                "movie_poster_semidioma",
                "movie_poster_no_language",
                "movie_poster_without_language",
                "video_poster_no_language",
                "video_poster_sem_idioma",
                "video_poster_semidioma",
                "poster_sem_idioma",
                "poster_semidioma",
                "poster_no_language",
                "poster_without_language",
                "movie_clean_poster",
                "clean_poster"
        );
        if (!TextUtils.isEmpty(noLanguagePoster)) {
            return promotePosterQuality(noLanguagePoster);
        }
        String poster = findFirstImageValue(jsonObject, false, "movie_poster", "movie_poster", "movie_poster_link", "video_poster", "video_poster_link", "poster", "poster_image", "poster_url", "post_image");
        if (!TextUtils.isEmpty(poster)) {
            return promotePosterQuality(poster);
        }
        String thumb = findFirstImageValue(jsonObject, true, "movie_thumb", "movie_thumb_image", "movie_thumbnail", "video_image_thumb", "movie_image_android", "movie_image", "movie_image", "image", "image_url", "video_image");
        if (!TextUtils.isEmpty(thumb)) {
            return promotePosterQuality(thumb);
        }
        return "";
    }

    /**
     * Rewrites the size segment of a TMDB image URL to w780 and leaves other URLs trimmed but
     * otherwise unchanged. For example, .../t/p/original/abc.jpg becomes .../t/p/w780/abc.jpg.
     * Only the first size segment followed by a slash is replaced, and empty or null text gives an
     * empty string.
     */
    private String promotePosterQuality(String value) {
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            return "";
        }
        String normalizedValue = value.trim();
        if (!normalizedValue.contains("image.tmdb.org/t/p/")) {
            return normalizedValue;
        }

        return normalizedValue.replaceFirst("/(w\\d+|original)(?=/)", "/w780");
    }

    private String findFirstImageValue(JSONObject jsonObject, boolean skipBannerLike, String... keys) {
        return findFirstMediaValue(jsonObject, skipBannerLike, keys);
    }

    /**
     * Tries the keys in order, skipping absent ones, and returns the first usable candidate. A
     * later key still wins when an earlier key exists but holds only placeholders.
     */
    private String findFirstMediaValue(JSONObject jsonObject, boolean skipBannerLike, String... keys) {
        for (String key : keys) {
            if (jsonObject == null || !jsonObject.has(key)) {
                continue;
            }
            String value = extractMediaCandidate(jsonObject.opt(key), skipBannerLike, 0);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    // Walks strings, nested JSON objects/arrays (also JSON encoded in strings) for the first usable media value
    private String extractMediaCandidate(Object rawValue, boolean skipBannerLike, int depth) {
        // Recursion stops past depth 4. Strings starting with { or [ are parsed as JSON and
        // searched; if parsing fails, they are judged as plain text. For example, the string
        // {"url":"a/poster.jpg"} yields a/poster.jpg.
        if (rawValue == null || depth > 4) {
            return "";
        }

        if (rawValue instanceof String) {
            String rawString = ((String) rawValue).trim();
            if (TextUtils.isEmpty(rawString) || "null".equalsIgnoreCase(rawString)) {
                return "";
            }
            if (rawString.startsWith("{")) {
                try {
                    return extractMediaCandidate(new JSONObject(rawString), skipBannerLike, depth + 1);
                } catch (Exception ignored) {
                }
            } else if (rawString.startsWith("[")) {
                try {
                    return extractMediaCandidate(new JSONArray(rawString), skipBannerLike, depth + 1);
                } catch (Exception ignored) {
                }
            }
            if (skipBannerLike && isBannerLikeUrl(rawString)) {
                return "";
            }
            if (isInvalidImageCandidate(rawString)) {
                return "";
            }
            return rawString;
        }

        // Objects are searched by the preferred keys first and then by all keys. A url field
        // therefore wins over an unrelated nested value that comes earlier in iteration.
        if (rawValue instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) rawValue;
            String[] preferredKeys = new String[]{
                    "logo_url",
                    "url",
                    "image_url",
                    "image",
                    "src",
                    "path",
                    "file",
                    "value",
                    "tmdb_logo_url",
                    "movie_logo",
                    "show_logo",
                    "video_logo",
                    "poster",
                    "movie_poster",
                    "show_poster",
                    "thumbnail",
                    "thumb"
            };
            for (String key : preferredKeys) {
                if (!jsonObject.has(key)) {
                    continue;
                }
                String nestedValue = extractMediaCandidate(jsonObject.opt(key), skipBannerLike, depth + 1);
                if (!TextUtils.isEmpty(nestedValue)) {
                    return nestedValue;
                }
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String nestedValue = extractMediaCandidate(jsonObject.opt(key), skipBannerLike, depth + 1);
                if (!TextUtils.isEmpty(nestedValue)) {
                    return nestedValue;
                }
            }
            return "";
        }

        // An array yields the first element that produces a candidate.
        if (rawValue instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) rawValue;
            for (int i = 0; i < jsonArray.length(); i++) {
                String nestedValue = extractMediaCandidate(jsonArray.opt(i), skipBannerLike, depth + 1);
                if (!TextUtils.isEmpty(nestedValue)) {
                    return nestedValue;
                }
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring test for landscape-style images. Any value containing banner,
     * backdrop, wide or the other listed words counts, wherever the word appears.
     */
    private boolean isBannerLikeUrl(String value) {
        String normalized = value.toLowerCase(Locale.US);
        return normalized.contains("banner")
                || normalized.contains("backdrop")
                || normalized.contains("landscape")
                || normalized.contains("horizontal")
                || normalized.contains("wide")
                || normalized.contains("16x9")
                || normalized.contains("fanart");
    }

    /**
     * Treats empty text, the text null and common placeholder names as no image,
     * case-insensitively. For example, .../NoImage.jpg is rejected.
     */
    private boolean isInvalidImageCandidate(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty() || "null".equals(normalized)) {
            return true;
        }
        return normalized.contains("placeholder.png")
                || normalized.contains("/placeholder")
                || normalized.contains("noimage")
                || normalized.contains("no-image")
                || normalized.contains("image-not-found")
                || normalized.contains("notfound")
                || normalized.contains("default-poster")
                || normalized.contains("default_image");
    }

    /**
     * Reduces a raw value, which may be a URL, a path or JSON text holding one, to a single
     * normalised image URL. Anything that does not look like an image reference becomes empty.
     */
    private String resolveIntentMediaExtra(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String trimmedValue = value.trim();
        if (trimmedValue.isEmpty() || "null".equalsIgnoreCase(trimmedValue)) {
            return "";
        }
        String extractedValue = extractMediaCandidate(trimmedValue, false, 0);
        if (!isLikelyImageReference(extractedValue)) {
            return "";
        }
        return normalizeImageValue(extractedValue);
    }

    private String preferIntentMedia(String preferredValue, String fallbackValue) {
        String preferredMedia = resolveIntentMediaExtra(preferredValue);
        if (!TextUtils.isEmpty(preferredMedia)) {
            return preferredMedia;
        }
        return resolveIntentMediaExtra(fallbackValue);
    }

    /**
     * Turns a logo value into an absolute URL. After normalizeImageValue, protocol-relative and
     * bare TMDB-host values get https. Paths like w300/a.png or /a.png become TMDB URLs at that
     * size or at w500. Relative paths are already prefixed when Constant.IMAGE_PATH is set, so
     * those TMDB branches affect only values still lacking a scheme, for example when IMAGE_PATH
     * is empty.
     */
    private String normalizeLogoValue(String value) {
        String normalizedValue = normalizeImageValue(value);
        if (TextUtils.isEmpty(normalizedValue)) {
            return "";
        }
        String normalized = normalizedValue.toLowerCase(Locale.US);
        if (normalized.startsWith("http://")
                || normalized.startsWith("https://")) {
            return normalizedValue;
        }
        if (normalizedValue.startsWith("//")) {
            return "https:" + normalizedValue;
        }
        if (normalizedValue.startsWith("image.tmdb.org/")) {
            return "https://" + normalizedValue;
        }
        if ((normalized.startsWith("w") || normalized.startsWith("original/"))
                && isLikelyImageFile(normalized)) {
            return "https://image.tmdb.org/t/p/" + normalizedValue;
        }
        if (normalizedValue.startsWith("/")
                && isLikelyImageFile(normalized)) {
            return "https://image.tmdb.org/t/p/w500" + normalizedValue;
        }
        String resolvedRelativeUrl = resolveServerRelativeMediaUrl(normalizedValue);
        if (!TextUtils.isEmpty(resolvedRelativeUrl)) {
            return resolvedRelativeUrl;
        }
        return normalizedValue;
    }

    /**
     * Trims the value and turns backslashes into slashes and spaces into %20, then adds https to
     * // and bare TMDB-host values. Other relative paths are resolved against Constant.IMAGE_PATH
     * when possible and otherwise left as they are.
     */
    private String normalizeImageValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String normalizedValue = value.trim();
        if (normalizedValue.isEmpty() || "null".equalsIgnoreCase(normalizedValue)) {
            return "";
        }
        normalizedValue = normalizedValue.replace("\\", "/").replace(" ", "%20");
        if (normalizedValue.startsWith("//")) {
            return "https:" + normalizedValue;
        }
        if (normalizedValue.startsWith("image.tmdb.org/")) {
            return "https://" + normalizedValue;
        }
        String resolvedRelativeUrl = resolveServerRelativeMediaUrl(normalizedValue);
        return TextUtils.isEmpty(resolvedRelativeUrl) ? normalizedValue : resolvedRelativeUrl;
    }

    /**
     * Makes a server-relative path absolute using Constant.IMAGE_PATH. Data URIs and empty paths
     * give empty; http and https values come back unchanged. Leading ./ and one leading slash are
     * removed. Paths starting with images/, upload/, uploads/ or storage/ join IMAGE_PATH minus a
     * trailing images/, so base/images/ plus images/a.jpg gives base/images/a.jpg; other paths
     * join IMAGE_PATH itself.
     */
    private String resolveServerRelativeMediaUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String normalizedValue = value.trim().replace("\\", "/");
        String normalized = normalizedValue.toLowerCase(Locale.US);
        if (normalized.startsWith("data:")) {
            return "";
        }
        if (normalized.startsWith("http://")
                || normalized.startsWith("https://")) {
            return normalizedValue;
        }

        String cleanedPath = normalizedValue;
        while (cleanedPath.startsWith("./")) {
            cleanedPath = cleanedPath.substring(2);
        }
        if (cleanedPath.startsWith("/")) {
            cleanedPath = cleanedPath.substring(1);
        }
        if (TextUtils.isEmpty(cleanedPath)) {
            return "";
        }

        String imagePath = Constant.IMAGE_PATH == null ? "" : Constant.IMAGE_PATH.trim();
        if (TextUtils.isEmpty(imagePath)) {
            return "";
        }
        String rootBase = imagePath.endsWith("images/")
                ? imagePath.substring(0, imagePath.length() - "images/".length())
                : imagePath;

        if (cleanedPath.startsWith("images/")
                || cleanedPath.startsWith("upload/")
                || cleanedPath.startsWith("uploads/")
                || cleanedPath.startsWith("storage/")) {
            return rootBase + cleanedPath;
        }
        return imagePath + cleanedPath;
    }

    /**
     * Accepts absolute, protocol-relative and TMDB-host URLs outright. A value starting with /, w
     * or original/ needs an image extension or one of logo, poster, thumb or image. Any other
     * value needs a slash, no spaces and that same test. So poster/abc passes, while a plain
     * sentence does not.
     */
    private boolean isLikelyImageReference(String value) {
        String candidate = value == null ? "" : value.trim();
        if (candidate.isEmpty() || "null".equalsIgnoreCase(candidate)) {
            return false;
        }
        String normalized = candidate.toLowerCase(Locale.US);
        if (normalized.startsWith("http://")
                || normalized.startsWith("https://")
                || normalized.startsWith("//")
                || normalized.startsWith("image.tmdb.org/")) {
            return true;
        }
        if ((candidate.startsWith("/")
                || normalized.startsWith("w")
                || normalized.startsWith("original/"))
                && (isLikelyImageFile(normalized)
                || normalized.contains("logo")
                || normalized.contains("poster")
                || normalized.contains("thumb")
                || normalized.contains("image"))) {
            return true;
        }
        return candidate.contains("/")
                && !candidate.contains(" ")
                && (isLikelyImageFile(normalized)
                || normalized.contains("logo")
                || normalized.contains("poster")
                || normalized.contains("thumb")
                || normalized.contains("image"));
    }

    /**
     * Checks the extension before any query string, so a.webp?v=2 counts as an image file.
     */
    private boolean isLikelyImageFile(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String normalized = value.toLowerCase(Locale.US);
        int questionMarkIndex = normalized.indexOf('?');
        if (questionMarkIndex >= 0) {
            normalized = normalized.substring(0, questionMarkIndex);
        }
        return normalized.endsWith(".png")
                || normalized.endsWith(".jpg")
                || normalized.endsWith(".jpeg")
                || normalized.endsWith(".webp")
                || normalized.endsWith(".avif")
                || normalized.endsWith(".svg")
                || normalized.endsWith(".gif");
    }

    /**
     * Keys for posters or thumbnails with Portuguese text, in preference order.
     */
    private String resolvePortugueseMoviePoster(JSONObject jsonObject) {
        return findFirstImageValue(
                jsonObject,
                false,
                "movie_poster_pt_br",
                "movie_poster_ptbr",
                "movie_poster_pt-br",
                "movie_poster_br",
                "movie_poster_brasil",
                "movie_poster_portugues",
                "movie_poster_portuguese",
                "movie_poster_pt",
                "poster_pt_br",
                "poster_ptbr",
                "poster_pt-br",
                "poster_br",
                "poster_brasil",
                "poster_portugues",
                "poster_portuguese",
                "poster_pt",
                "movie_thumb_pt_br",
                "movie_thumbnail_pt_br",
                "thumbnail_pt_br",
                "thumb_pt_br"
        );
    }

    // cast screen fragment
    private void castScreen() {
        ChromecastScreenFragment chromecastScreenFragment = new ChromecastScreenFragment();
        fragmentManager
                .beginTransaction()
                .replace(R.id.playerSection, chromecastScreenFragment)
                .commitAllowingStateLoss();
        // The listener is attached to the fragment object right after the commit is scheduled. A
        // tap on it loads the movie on the cast device through playViaCast.
        chromecastScreenFragment.setOnItemClickListener(new RvOnClickListener() {
            @Override
            public void onItemClick(int position) {
                playViaCast();
            }
        });
    }

    // pass movie data to player
    private ItemPlayer getPlayerData(String movieUrl) {
        ItemPlayer objPlayer = new ItemPlayer();

        // The chosen URL plays first and the other two become backups, keeping their order.
        // Picking server 2 gives backups url1 then url3; picking server 3 gives url1 then url2;
        // anything else gives url2 then url3.
        objPlayer.setDefaultUrl(movieUrl);
        if (TextUtils.equals(movieUrl, itemMovie.getMovieUrl2())) {
            objPlayer.setBackupUrl2(itemMovie.getMovieUrl());
            objPlayer.setBackupUrl3(itemMovie.getMovieUrl3());
        } else if (TextUtils.equals(movieUrl, itemMovie.getMovieUrl3())) {
            objPlayer.setBackupUrl2(itemMovie.getMovieUrl());
            objPlayer.setBackupUrl3(itemMovie.getMovieUrl2());
        } else {
            objPlayer.setBackupUrl2(itemMovie.getMovieUrl2());
            objPlayer.setBackupUrl3(itemMovie.getMovieUrl3());
        }

        objPlayer.setPlaybackKey("movie_" + itemMovie.getMovieId());
        objPlayer.setPlaybackContentType("Movies");
        objPlayer.setPlaybackContentId(itemMovie.getMovieId());
        // The VAST tag is passed only when MyApplication says ads should show; otherwise the
        // player gets an empty tag.
        objPlayer.setVastTagUrl(myApplication.shouldShowAds() ? itemMovie.getVastTagUrl() : "");
        objPlayer.copyStreamVariantDataFrom(itemMovie);

            // Quality and subtitle choices apply only to Local, URL and HLS streams; other types
            // turn both off.
            if (itemMovie.getMovieType().equals("Local")
                    || itemMovie.getMovieType().equals("URL")
                    || itemMovie.getMovieType().equals("HLS")) {
                objPlayer.setQuality(itemMovie.isQuality());
                objPlayer.setSubTitle(itemMovie.isSubTitle());

                objPlayer.setQuality480(itemMovie.getQuality480());
                objPlayer.setQuality720(itemMovie.getQuality720());
                objPlayer.setQuality1080(itemMovie.getQuality1080());

            // In this branch the subtitle list starts with an Off entry with id 0 and an empty
            // URL. Languages 1 to 3 follow when their names are non-empty.
            ArrayList<ItemSubTitle> listSubtitle = new ArrayList<>();
            listSubtitle.add(new ItemSubTitle("0", getString(R.string.off_sub_title), ""));
            if (!itemMovie.getSubTitleLanguage1().isEmpty()) {
                listSubtitle.add(new ItemSubTitle("1", itemMovie.getSubTitleLanguage1(), itemMovie.getSubTitleUrl1()));
            }
            if (!itemMovie.getSubTitleLanguage2().isEmpty()) {
                listSubtitle.add(new ItemSubTitle("2", itemMovie.getSubTitleLanguage2(), itemMovie.getSubTitleUrl2()));
            }
            if (!itemMovie.getSubTitleLanguage3().isEmpty()) {
                listSubtitle.add(new ItemSubTitle("3", itemMovie.getSubTitleLanguage3(), itemMovie.getSubTitleUrl3()));
            }
            objPlayer.setSubTitles(listSubtitle);

            // Quality selection is turned off when there is no fixed-resolution URL and no stream
            // variant, even if the server flag was set.
            if (itemMovie.getQuality480().isEmpty() && itemMovie.getQuality720().isEmpty()
                    && itemMovie.getQuality1080().isEmpty() && !itemMovie.hasStreamVariants()) {
                objPlayer.setQuality(false);
            }
            if (itemMovie.getSubTitleLanguage1().isEmpty() && itemMovie.getSubTitleLanguage2().isEmpty() &&
                    itemMovie.getSubTitleLanguage3().isEmpty()) {
                objPlayer.setSubTitle(false);
            }

        } else {
            objPlayer.setQuality(false);
            objPlayer.setSubTitle(false);
        }
        return objPlayer;
    }

    /**
     * A premium title counts as unlocked by a reward from this session, a platform-wide reward, or
     * a reward stored for this movie id.
     */
    private boolean hasRewardUnlockForCurrentMovie() {
        return isRewardUnlocked
                || myApplication.isPlatformRewardUnlocked()
                || myApplication.isContentRewardUnlocked(Id, "Movies");
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Related cards prefer a thumbnail, then a Portuguese poster, then any poster or thumbnail
     * key, each upgraded by promotePosterQuality. The result is empty when nothing is found.
     */
    private String resolveRelatedMoviePoster(JSONObject jsonObject) {
        String languageThumb = resolveMovieLanguageThumbnail(jsonObject);
        if (!TextUtils.isEmpty(languageThumb)) {
            return promotePosterQuality(languageThumb);
        }
        String portuguesePoster = resolvePortugueseMoviePoster(jsonObject);
        if (!TextUtils.isEmpty(portuguesePoster)) {
            return promotePosterQuality(portuguesePoster);
        }
        String poster = findFirstImageValue(
                jsonObject,
                false,
                "movie_poster",
                "movie_poster",
                "movie_poster_link",
                "video_poster",
                "video_poster_link",
                "poster",
                "poster_image",
                "poster_url",
                "post_image",
                "movie_thumb",
                "movie_thumb_image",
                "movie_thumbnail",
                "movie_thumb_url",
                "movie_thumbnail_url",
                "movie_thumb_android",
                "movie_thumb_image_android",
                "video_image_thumb",
                "video_thumb_image",
                "video_thumbnail",
                "thumbnail_image",
                "thumbnail_url",
                "thumb_image_android",
                "thumb_url",
                "thumbnail",
                "thumb",
                "thumb_image"
        );
        if (!TextUtils.isEmpty(poster)) {
            return promotePosterQuality(poster);
        }
        return "";
    }

    /**
     * Saves the plan status from user_plan_status when the reply has it, and otherwise keeps the
     * stored server plan. It then recomputes isPurchased from login and active-plan state.
     * user_ad_status is saved only when present, and the banner is refreshed to match.
     */
    private void updateUserEntitlements(JSONObject objJson) {
        boolean payloadPlanStatus = objJson.has("user_plan_status")
                ? objJson.optBoolean("user_plan_status", false)
                : myApplication.hasServerPlan();
        myApplication.saveUserPlanStatus(payloadPlanStatus);
        isPurchased = myApplication.getIsLogin() && myApplication.hasActivePlan();
        if (objJson.has("user_ad_status")) {
            myApplication.saveUserAdStatus(MyApplication.parseServerBoolean(objJson, "user_ad_status", true));
        }
        refreshBannerAdPlacement();
    }

    /**
     * Shows the banner only when MyApplication allows ads and Constant.isBanner is set, and then
     * lays the content out above the ad container. Otherwise the ABOVE rule is removed and the
     * container is emptied and hidden, so the content can use the full height.
     */
    private void refreshBannerAdPlacement() {
        boolean showBanner = myApplication != null && myApplication.shouldShowAds() && Constant.isBanner;
        if (lytParent != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lytParent.getLayoutParams();
            if (layoutParams != null) {
                if (showBanner) {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.adView);
                } else {
                    layoutParams.removeRule(RelativeLayout.ABOVE);
                }
                lytParent.setLayoutParams(layoutParams);
            }
        }
        if (showBanner) {
            BannerAds.showBannerAds(this, mAdViewLayout);
        } else if (mAdViewLayout != null) {
            mAdViewLayout.removeAllViews();
            mAdViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the reward unlock for this session and starts the primary stream. initPlayer then
     * passes the premium check through hasRewardUnlockForCurrentMovie.
     */
    @Override
    public void onPremiumUnlockedByReward(String contentId, String contentType) {
        isRewardUnlocked = true;
        initPlayer();
    }
}
