/*
 * Loads one actor or director from the server and shows their photo, name, birth details,
 * biography and two horizontal rows of movie and series cards. onCreate reads the extras and, if
 * online, calls getDetails, which posts a Base64-encoded JSON request to the actor or director URL
 * chosen by isActor. The response handler parses the movie and show lists into mListMovies and
 * mListShows, then calls displayData, which binds the header fields and builds one adapter per
 * non-empty list. Requests run on detailsClient, which onDestroy cancels.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.HomeMovieAdapter;
import com.app.adapter.HomeShowAdapter;
import com.app.item.ItemMovie;
import com.app.item.ItemShow;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One actor or director, loaded by the "adId" extra ("isActor" picks which): their photo, bio and
 * the movies and series they are in.
 */
public class ActorDirectorDetailActivity extends BaseActivity {

    String adId;
    boolean isActor;
    ProgressBar mProgressBar;
    LinearLayout lyt_not_found, sectionMovies, sectionShows;
    NestedScrollView nestedScrollView;
    ImageView imageActor;
    TextView textName, textMeta, textBio;
    RecyclerView rvMovies, rvShows;
    /**
     * Filled once by getDetails, which only onCreate calls; the lists are appended to without
     * clearing, and the click handlers index them directly by position.
     */
    ArrayList<ItemMovie> mListMovies;
    ArrayList<ItemShow> mListShows;
    MyApplication myApplication;
    /**
     * One client per activity so onDestroy can cancel exactly this screen's requests.
     */
    private final AsyncHttpClient detailsClient = HttpClientProvider.newClient();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarGradiant(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actor_director_detail);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        Intent intent = getIntent();
        adId = intent.getStringExtra("adId");
        // Defaults to true when the extra is absent, so the actor endpoint is used unless the
        // caller passes false.
        isActor = intent.getBooleanExtra("isActor", true);
        String adName = intent.getStringExtra("adName");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The passed name shows at once as the toolbar title; displayData later replaces it with
        // the server's ad_name when that is non-empty.
        toolbar.setTitle(adName == null ? "" : adName);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mProgressBar = findViewById(R.id.progressBar);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        imageActor = findViewById(R.id.imageActor);
        textName = findViewById(R.id.textName);
        textMeta = findViewById(R.id.textMeta);
        textBio = findViewById(R.id.textBio);
        sectionMovies = findViewById(R.id.sectionMovies);
        sectionShows = findViewById(R.id.sectionShows);
        rvMovies = findViewById(R.id.rv_movies);
        rvShows = findViewById(R.id.rv_shows);
        mListMovies = new ArrayList<>();
        mListShows = new ArrayList<>();

        // Nested scrolling is turned off on both rows so vertical drags go to the enclosing
        // NestedScrollView.
        rvMovies.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvMovies.setNestedScrollingEnabled(false);
        rvShows.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvShows.setNestedScrollingEnabled(false);

        // Offline, only a toast appears: the progress bar and not-found view keep their layout
        // state and no request is sent.
        if (NetworkUtils.isConnected(this)) {
            getDetails();
        } else {
            showToast(getString(R.string.conne_msg1));
        }
    }

    private void getDetails() {
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("ad_id", adId);
        // Logged-in users send their id from getUserId_2; everyone else sends an empty user_id.
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        String url = isActor ? Constant.ACTOR_DETAILS_URL : Constant.DIRECTOR_DETAILS_URL;
        detailsClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.setVisibility(View.VISIBLE);
                nestedScrollView.setVisibility(View.GONE);
                lyt_not_found.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Callbacks can arrive after the user has left; returning early avoids touching
                // views of a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                try {
                    JSONObject root = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // getJSONObject throws when the wrapper key is missing, so such a reply
                    // reaches the catch block and shows the not-found view.
                    JSONObject object = root.getJSONObject("VIDEO_STREAMING_APP");
                    // An empty object or one carrying status means nothing to show; the content
                    // view stays hidden.
                    if (object.length() == 0 || object.has("status")) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray movies = object.optJSONArray("movies");
                    for (int i = 0; movies != null && i < movies.length(); i++) {
                        JSONObject objMovie = movies.getJSONObject(i);
                        ItemMovie itemMovie = new ItemMovie();
                        // movie_id is read with getString, so a movie missing it throws and
                        // abandons the whole parse, while the other fields fall back to "" through
                        // optString.
                        itemMovie.setMovieId(objMovie.getString("movie_id"));
                        itemMovie.setMovieName(objMovie.optString("movie_title"));
                        itemMovie.setMovieImage(objMovie.optString("movie_poster"));
                        itemMovie.setMovieLogo(objMovie.optString("movie_logo"));
                        // Only a movie_access of "Paid", in any letter case, marks the card
                        // premium; "paid" counts, "Free" or a missing key do not.
                        itemMovie.setPremium("Paid".equalsIgnoreCase(objMovie.optString("movie_access")));
                        mListMovies.add(itemMovie);
                    }
                    JSONArray shows = object.optJSONArray("shows");
                    for (int i = 0; shows != null && i < shows.length(); i++) {
                        // Show cards come from ShowDetailsActivity.parseShowCard, so their field
                        // mapping is defined there, not here.
                        mListShows.add(ShowDetailsActivity.parseShowCard(shows.getJSONObject(i)));
                    }
                    // Runs only after both lists are filled, since displayData decides section
                    // visibility from whether they are empty.
                    displayData(object);
                } catch (JSONException e) {
                    // A parse error after some items were added leaves them in the lists, but
                    // displayData is skipped, so the content view stays hidden.
                    e.printStackTrace();
                    lyt_not_found.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                lyt_not_found.setVisibility(View.VISIBLE);
            }
        });
    }

    private void displayData(JSONObject object) {
        // The content view becomes visible even when both lists are empty; the not-found view is
        // then shown alongside it at the end.
        nestedScrollView.setVisibility(View.VISIBLE);
        String name = object.optString("ad_name");
        textName.setText(name);
        if (getSupportActionBar() != null && !TextUtils.isEmpty(name)) {
            getSupportActionBar().setTitle(name);
        }
        ImageLoader.loadPoster(imageActor, object.optString("ad_image"), R.drawable.place_holder_show);

        // Birth date and place are joined with " · " and only non-empty parts are kept: both
        // present gives "date · place", only a place gives the place alone, and neither hides the
        // line.
        ArrayList<String> meta = new ArrayList<>();
        if (!TextUtils.isEmpty(object.optString("ad_birthdate"))) {
            meta.add(object.optString("ad_birthdate"));
        }
        if (!TextUtils.isEmpty(object.optString("ad_place_of_birth"))) {
            meta.add(object.optString("ad_place_of_birth"));
        }
        textMeta.setText(TextUtils.join(" · ", meta));
        textMeta.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
        String bio = object.optString("ad_bio");
        // The bio HTML is flattened to plain text and trimmed; visibility follows whether the raw
        // ad_bio string is empty.
        textBio.setText(Html.fromHtml(bio, Html.FROM_HTML_MODE_LEGACY).toString().trim());
        textBio.setVisibility(TextUtils.isEmpty(bio) ? View.GONE : View.VISIBLE);

        if (mListMovies.isEmpty()) {
            sectionMovies.setVisibility(View.GONE);
        } else {
            HomeMovieAdapter movieAdapter = new HomeMovieAdapter(this, mListMovies);
            // Opens MovieDetailsActivity with the tapped movie's id as "Id" and its poster as
            // "pref_image".
            movieAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(ActorDirectorDetailActivity.this, MovieDetailsActivity.class);
                intent.putExtra("Id", mListMovies.get(position).getMovieId());
                intent.putExtra("pref_image", mListMovies.get(position).getMovieImage());
                startActivity(intent);
            });
            rvMovies.setAdapter(movieAdapter);
        }
        if (mListShows.isEmpty()) {
            sectionShows.setVisibility(View.GONE);
        } else {
            HomeShowAdapter showAdapter = new HomeShowAdapter(this, mListShows);
            showAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(ActorDirectorDetailActivity.this, ShowDetailsActivity.class);
                intent.putExtra("Id", mListShows.get(position).getShowId());
                intent.putExtra("pref_image", mListShows.get(position).getShowImage());
                startActivity(intent);
            });
            rvShows.setAdapter(showAdapter);
        }
        if (mListMovies.isEmpty() && mListShows.isEmpty()) {
            lyt_not_found.setVisibility(View.VISIBLE);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Cancels this screen's pending requests, interrupting any in progress; the isFinishing
        // and isDestroyed checks in the handler cover callbacks that still get through.
        detailsClient.cancelAllRequests(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
