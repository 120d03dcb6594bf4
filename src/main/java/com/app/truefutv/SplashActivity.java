/*
 * Shows an animated splash screen, posts an encoded app-detail request, copies the returned
 * account, ad, support, sign-in UI, promo and menu settings into MyApplication and the static
 * Constant fields, then decides which screen opens next. Control runs from onCreate to
 * checkLicense, then through the response handler to one of three outcomes: the invalid-license
 * dialog, the mandatory update screen, or a player-settings fetch. After the fetch,
 * scheduleLaunchOnce and splashScreen pick the next activity. One main-looper handler carries both
 * the timeout guard and the delayed launch, and hasScheduledLaunch and isInvalidDialogVisible keep
 * splashScreen from being posted more than once. In welcome mode no launch is ever scheduled, and
 * the user leaves through the subscribe or login buttons instead.
 */
package com.app.truefutv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.item.PlayerSettings;
import com.app.util.API;
import com.app.util.AppStartupWarmup;
import com.app.util.CatalogSubmenuParser;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.IsRTL;
import com.app.util.NetworkUtils;
import com.app.util.PlayerSettingsRepository;
import com.app.util.StatusBarUtil;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.wortise.ads.WortiseSdk;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry activity whose fields are shared by the request callback, the handler runnables and the
 * routing method; all of these run on the main thread, so the flags need no synchronisation.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Minimum time the splash stays up, measured from splashStartedAtMs; a response that arrives
     * after 400 ms still waits another 800 ms before routing.
     */
    private static final int MIN_SPLASH_DURATION_MS = 1200;
    /**
     * Upper bound on waiting for the server when not in welcome mode; when it fires, the 1200 ms
     * minimum has already passed, so routing starts with zero extra delay.
     */
    private static final int LAUNCH_GUARD_TIMEOUT_MS = 4500;

    MyApplication myApplication;
    /**
     * True lets a logged-in user reach the main screen in splashScreen, despite the name; it stays
     * true when the request fails or times out and is replaced by the server verdict in onSuccess.
     */
    boolean isLoginDisable = true;
    /**
     * Set only for a logged-in user whose account is at its device limit on another device; it
     * makes splashScreen open DeviceActivity ahead of every other branch.
     */
    private boolean shouldOpenDeviceManager = false;
    /**
     * Fixed once in onCreate as the inverse of the introduction flag; while true,
     * scheduleLaunchOnce never posts a launch and the welcome buttons are shown.
     */
    private boolean isWelcomeMode = false;
    /**
     * Once set, splashScreen and openMandatoryUpdateScreen start nothing, so a callback that lands
     * after the user backed out cannot open a new screen.
     */
    private boolean mIsBackButtonPressed;
    /**
     * Taken from uptimeMillis rather than wall-clock time, so changing the device clock cannot
     * shorten or stretch the minimum splash time.
     */
    private long splashStartedAtMs;

    private View splashRoot;
    private View splashGlow;
    private View splashShine;
    private View splashLogoContainer;
    private TextView tvSplashUtv;
    private TextView tvSplashNeo;
    private View welcomeContent;
    private Button btnSplashSubscribe;
    private Button btnSplashLogin;
    private TextView tvSplashLegal;

    /**
     * Holds both the guard runnable and the launch runnable; removeCallbacksAndMessages(null)
     * cancels everything queued on it at once, and that is how the guard is dropped when a launch,
     * the invalid dialog, the update screen or onDestroy takes over.
     */
    private final Handler launchGuardHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes scheduleLaunchOnce a one-shot; openMandatoryUpdateScreen also sets it so that later
     * callbacks cannot route a second time.
     */
    private boolean hasScheduledLaunch = false;
    /**
     * Set while the license dialog is up, so that timeout or settings callbacks cannot route past
     * it.
     */
    private boolean isInvalidDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Recorded before the network call, so the minimum duration includes the time the request
        // takes rather than starting after it.
        splashStartedAtMs = SystemClock.uptimeMillis();
        // Must run before bindWelcomeActions, because it fills in the button and legal-text
        // fields; without it those listeners would be skipped by their null checks.
        initSplashAnimation();

        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        isWelcomeMode = !myApplication.getIsIntroduction();
        bindWelcomeActions();
        updateSplashMode();

        // Fallback so the splash never hangs if the license request stalls
        if (!isWelcomeMode) {
            // Guard that routes after 4.5 s if the request path has not scheduled a launch yet;
            // scheduleLaunchOnce cancels it when the normal path gets there first.
            launchGuardHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleLaunchOnce();
                }
            }, LAUNCH_GUARD_TIMEOUT_MS);
        }

        // When offline, the request is skipped entirely and routing is scheduled right away, still
        // subject to the minimum splash time; in welcome mode only the toast appears.
        if (NetworkUtils.isConnected(SplashActivity.this)) {
            checkLicense();
        } else {
            Toast.makeText(SplashActivity.this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            if (!isWelcomeMode) {
                scheduleLaunchOnce();
            }
        }
    }

    /**
     * Chooses the next screen. With the introduction flag set, a logged-in user goes to
     * DeviceActivity when the device limit applies, to MainActivity when the account is allowed,
     * or is logged out and sent to sign-in when it is not; a logged-out user goes to MainActivity.
     * Without the flag, the user goes to sign-in.
     */
    private void splashScreen() {
        if (!mIsBackButtonPressed) {
            if (myApplication.getIsIntroduction()) {
                // Checked before the account-status branches, so the device limit wins even for an
                // allowed account.
                if (myApplication.getIsLogin() && shouldOpenDeviceManager) {
                    Intent intent1 = new Intent(SplashActivity.this, DeviceActivity.class);
                    startActivity(intent1);
                    finish();
                } else if (isLoginDisable && myApplication.getIsLogin()) {
                    Intent startMain = MainActivity.createRootIntent(getApplicationContext());
                    startActivity(startMain);
                    finish();
                } else if (!isLoginDisable && myApplication.getIsLogin()) {
                    // The saved login is cleared before sign-in opens, so the next app start does
                    // not treat the disabled user as logged in.
                    myApplication.saveIsLogin(false);
                    Toast.makeText(SplashActivity.this, getString(R.string.user_disable), Toast.LENGTH_SHORT).show();
                    Intent intent2 = new Intent(getApplicationContext(), SignInActivity.class);
                    intent2.putExtra("isLogout", true);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent2);
                    finish();
                } else {
                    Intent intent4 = MainActivity.createRootIntent(getApplicationContext());
                    startActivity(intent4);
                    finish();
                }
            } else {
                Intent goToSignIn = new Intent(getApplicationContext(), SignInActivity.class);
                goToSignIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goToSignIn);
                finish();
            }
        }

    }

    /**
     * Posts splashScreen once, delayed by what remains of the minimum duration; it does nothing in
     * welcome mode, after a launch was already posted, while the license dialog is open, or once
     * the activity is finishing or destroyed.
     */
    private void scheduleLaunchOnce() {
        if (isWelcomeMode || hasScheduledLaunch || isInvalidDialogVisible || isFinishing() || isDestroyed()) {
            return;
        }

        hasScheduledLaunch = true;
        // Clears the pending guard runnable before posting the launch, so the handler then holds
        // only the launch.
        launchGuardHandler.removeCallbacksAndMessages(null);
        // Keep the splash visible for at least the minimum duration
        long remainingDelay = Math.max(
                0L,
                MIN_SPLASH_DURATION_MS - (SystemClock.uptimeMillis() - splashStartedAtMs)
        );

        launchGuardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashScreen();
            }
        }, remainingDelay);
    }

    /**
     * Looks up every splash view and sets each animated one to its starting state, so the first
     * drawn frame already shows them hidden and slightly shrunk.
     */
    private void initSplashAnimation() {
        splashRoot = findViewById(R.id.splashRoot);
        splashGlow = findViewById(R.id.splashGlow);
        splashShine = findViewById(R.id.splashShine);
        splashLogoContainer = findViewById(R.id.splashLogoContainer);
        tvSplashUtv = findViewById(R.id.tvSplashUtv);
        tvSplashNeo = findViewById(R.id.tvSplashNeo);
        welcomeContent = findViewById(R.id.welcomeContent);
        btnSplashSubscribe = findViewById(R.id.btnSplashSubscribe);
        btnSplashLogin = findViewById(R.id.btnSplashLogin);
        tvSplashLegal = findViewById(R.id.tvSplashLegal);

        // The container starts invisible, at 96% scale and 18 px lower; playLogoAnimations brings
        // it to alpha 1, scale 1 and offset 0.
        splashLogoContainer.setAlpha(0f);
        splashLogoContainer.setScaleX(0.96f);
        splashLogoContainer.setScaleY(0.96f);
        splashLogoContainer.setTranslationY(18f);

        tvSplashUtv.setAlpha(0f);
        tvSplashUtv.setScaleX(0.98f);
        tvSplashUtv.setScaleY(0.98f);

        tvSplashNeo.setAlpha(0f);
        tvSplashNeo.setScaleX(0.98f);
        tvSplashNeo.setScaleY(0.98f);

        // Posting to the root defers the animation until after onCreate returns, so it starts once
        // the view is attached rather than during setup.
        splashRoot.post(new Runnable() {
            @Override
            public void run() {
                playLogoAnimations();
            }
        });
    }

    /**
     * Runs the entrance animations together: the container fades and rises over 850 ms, the first
     * text takes 760 ms, and the second starts 110 ms later and lasts 720 ms, ending near 830 ms.
     * The glow reaches 0.75 alpha over 1250 ms, and the shine sweeps across the screen.
     */
    private void playLogoAnimations() {
        splashLogoContainer.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setDuration(850)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        tvSplashUtv.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(760)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        tvSplashNeo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(110)
                .setDuration(720)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashGlow.animate()
                .alpha(0.75f)
                .setDuration(1250)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // Only the shine view is treated as optional; when the layout has none, the sweep is
        // skipped.
        if (splashShine != null) {
            // The shine starts fully off the left edge, a third of the screen width further out;
            // with a 1080 px screen and a 200 px shine it moves from -560 to 1280, past the right
            // edge.
            splashShine.setTranslationX(-splashShine.getWidth() - (getResources().getDisplayMetrics().widthPixels / 3f));
            splashShine.animate()
                    .translationX(getResources().getDisplayMetrics().widthPixels + splashShine.getWidth())
                    .alpha(0.55f)
                    .setStartDelay(180)
                    .setDuration(980)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Welcome-mode exits: subscribe and login each open their screen and finish the splash, while
     * the legal text opens AcceptActivity with pageId "2" without finishing, so back returns here.
     */
    private void bindWelcomeActions() {
        if (btnSplashSubscribe != null) {
            btnSplashSubscribe.setOnClickListener(v -> {
                Intent intent = new Intent(SplashActivity.this, SignUpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }

        if (btnSplashLogin != null) {
            btnSplashLogin.setOnClickListener(v -> {
                Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }

        if (tvSplashLegal != null) {
            tvSplashLegal.setOnClickListener(v -> {
                Intent intent = new Intent(SplashActivity.this, AcceptActivity.class);
                intent.putExtra("pageId", "2");
                startActivity(intent);
            });
        }
    }

    /**
     * The welcome block is shown only in welcome mode; otherwise it is removed from layout rather
     * than just hidden.
     */
    private void updateSplashMode() {
        if (welcomeContent != null) {
            welcomeContent.setVisibility(isWelcomeMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before super, which closes the activity, so that a launch runnable still
        // queued sees it and does nothing.
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }

    /**
     * Builds the request by serialising a new API object with Gson into a JsonObject and adding
     * user id and session (empty strings when logged out) plus device id and name. The JSON text
     * is encoded with API.toBase64 and posted as the single "data" form field, and the response
     * drives all later routing.
     */
    private void checkLicense() {
        AsyncHttpClient client = HttpClientProvider.newClient();
        String url = Constant.APP_DETAIL_URL;
        RequestParams params = new RequestParams();
        // The cast assumes the API object serialises to a JSON object; the properties added below
        // extend that tree.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        if (myApplication.getIsLogin()) {
            json.addProperty("user_id", myApplication.getUserId_2());
            json.addProperty("user_session_name", myApplication.getUserSession());
        } else {
            json.addProperty("user_id", "");
            json.addProperty("user_session_name", "");
        }
        json.addProperty("device_id", myApplication.getOrCreateDeviceId());
        json.addProperty("device_name", myApplication.getDeviceName());
        params.put("data", API.toBase64(json.toString()));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decoded with the platform default charset before JSON parsing.
                final String res = new String(response);
                try {
                    JSONObject mainJson = new JSONObject(res);
                    JSONObject appDetailObj = resolveAppDetailObject(mainJson);
                    // When none of the known shapes holds app details, a toast is shown and
                    // routing goes ahead, without the license check below.
                    if (appDetailObj == null) {
                        Toast.makeText(SplashActivity.this, getString(R.string.something_went), Toast.LENGTH_SHORT).show();
                        scheduleLaunchOnce();
                        return;
                    }

                    // Absent or unrecognised status defaults to allowed; each alias list below is
                    // resolved by resolveServerFlag in key order.
                    boolean userStatus = resolveServerFlag(mainJson, appDetailObj, true, "user_status");
                    boolean sameDevice = resolveServerFlag(mainJson, appDetailObj, false, "same_device", "current_device");
                    boolean deviceLimitReached = resolveServerFlag(mainJson, appDetailObj, false, "device_limit_reached");
                    boolean forceLogout = resolveServerFlag(
                            mainJson,
                            appDetailObj,
                            false,
                            "logout_remote",
                            "force_logout",
                            "session_invalid",
                            "invalid_session"
                    );
                    String serverSession = pickFirstNonEmpty(mainJson, appDetailObj, "user_session_name", "session_name");

                    // Example: user_status 0 with same_device 1 gives true, while any recognised
                    // true value under one of the logout keys gives false, whatever the other two
                    // say.
                    isLoginDisable = (userStatus || sameDevice) && !forceLogout;
                    shouldOpenDeviceManager = false;
                    if (myApplication.getIsLogin()) {
                        // Example: limit reached, another device and no forced logout gives true,
                        // which sends splashScreen to DeviceActivity; the saved value is refreshed
                        // on every successful check for logged-in users.
                        shouldOpenDeviceManager = deviceLimitReached && !sameDevice && !forceLogout;
                        myApplication.saveDeviceLimit(shouldOpenDeviceManager);
                        // The stored session is replaced only when the server confirms this device
                        // and supplies a non-empty name.
                        if (sameDevice && !TextUtils.isEmpty(serverSession)) {
                            myApplication.saveUserSession(serverSession);
                        }
                    }

                    // Plan status uses plain optBoolean defaulting to false, while ad status goes
                    // through MyApplication.parseServerBoolean with a default of true.
                    boolean userPlanStatus = mainJson.optBoolean("user_plan_status", false);
                    boolean userAdStatus = MyApplication.parseServerBoolean(mainJson, "user_ad_status", true);
                    myApplication.saveUserPlanStatus(userPlanStatus);
                    myApplication.saveUserAdStatus(userAdStatus);

                    // Each section is parsed inside its own try block, so a malformed section
                    // neither skips the others nor stops the license and routing steps below.
                    try {
                        saveSupportLinks(mainJson, appDetailObj);
                    } catch (Exception ignored) {
                    }

                    try {
                        saveAuthUi(mainJson, appDetailObj);
                    } catch (Exception ignored) {
                    }

                    try {
                        savePlanPromoConfig(mainJson, appDetailObj);
                    } catch (Exception ignored) {
                    }

                    try {
                        saveCatalogSubmenus(mainJson, appDetailObj);
                    } catch (Exception ignored) {
                    }

                    try {
                        saveMovieTop10Source(mainJson, appDetailObj);
                    } catch (Exception ignored) {
                    }

                    // A "status" key on the detail object is treated as an error reply; the
                    // settings above have already been saved by then, but menus, ads and the
                    // license check are skipped.
                    if (appDetailObj.has("status")) {
                        Toast.makeText(SplashActivity.this, getString(R.string.something_went), Toast.LENGTH_SHORT).show();
                        scheduleLaunchOnce();
                        return;
                    }

                    String package_name = appDetailObj.optString("app_package_name", "");
                    // These static Constant fields are read by other screens; they are overwritten
                    // on each successful check, with defaults of off, 0 or empty.
                    Constant.isAppUpdate = appDetailObj.optBoolean("app_update_hide_show", false);
                    Constant.isAppUpdateCancel = appDetailObj.optBoolean("app_update_cancel_option", false);
                    Constant.appUpdateVersion = appDetailObj.optInt("app_update_version_code", 0);
                    Constant.appUpdateUrl = appDetailObj.optString("app_update_link", "");
                    Constant.appUpdateDesc = appDetailObj.optString("app_update_desc", "");

                    // Every menu stays visible unless the server explicitly turns it off.
                    Constant.isMovieMenu = appDetailObj.optBoolean("menu_movies", true);
                    Constant.isShowMenu = appDetailObj.optBoolean("menu_shows", true);
                    Constant.isTvMenu = appDetailObj.optBoolean("menu_livetv", true);
                    Constant.isSportMenu = appDetailObj.optBoolean("menu_sports", true);
                    Constant.isGenreMenu = appDetailObj.optBoolean("menu_genres", true);

                    // The ad configuration must be written before initializeAds, which reads only
                    // the Constant fields set here.
                    applyAdConfiguration(mainJson);
                    initializeAds();
                    saveAccountVerificationConfig(mainJson, appDetailObj);

                    // Only an exact, non-empty match with the running package continues; anything
                    // else shows the blocking dialog and routes nowhere.
                    if (!package_name.isEmpty() && package_name.equals(getPackageName())) {
                        if (shouldForceMandatoryUpdate()) {
                            openMandatoryUpdateScreen();
                        } else {
                            loadPlayerSettingsAndContinue();
                        }
                    } else {
                        invalidDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!isWelcomeMode) {
                        scheduleLaunchOnce();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On network or HTTP failure the device-manager route is cleared and the default
                // login verdict is kept.
                shouldOpenDeviceManager = false;
                if (!isWelcomeMode) {
                    scheduleLaunchOnce();
                }
            }

        });


    }

    // The app details may come as an object, as the first element of an array, or as the root itself
    private JSONObject resolveAppDetailObject(JSONObject mainJson) {
        // A JSON array under the same key is not returned by optJSONObject, so the array form is
        // tried next.
        JSONObject appDetailObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (appDetailObject != null) {
            return appDetailObject;
        }

        JSONArray appDetailArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (appDetailArray != null && appDetailArray.length() > 0) {
            // Only the first array element is used, and it yields null when that element is not an
            // object.
            return appDetailArray.optJSONObject(0);
        }

        // The root counts as the detail object only when it carries the package name that the
        // license check needs.
        if (mainJson.has("app_package_name")) {
            return mainJson;
        }

        return null;
    }

    /**
     * Turns a loosely typed server value into a boolean. Numbers are truncated to int, so 2.7
     * gives true and 0.5 gives false; strings are trimmed and lower-cased with Locale.US, so " Yes
     * " gives true; an empty or unknown string such as "maybe" returns the default.
     */
    private boolean parseBackendStatusFlag(Object rawValue, boolean defaultValue) {
        if (rawValue == null || rawValue == JSONObject.NULL) {
            return defaultValue;
        }

        if (rawValue instanceof Boolean) {
            return (Boolean) rawValue;
        }

        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue() != 0;
        }

        String normalizedValue = String.valueOf(rawValue).trim().toLowerCase(Locale.US);
        if (TextUtils.isEmpty(normalizedValue)) {
            return defaultValue;
        }

        switch (normalizedValue) {
            case "1":
            case "true":
            case "yes":
            case "on":
            case "enabled":
            case "active":
                return true;
            case "0":
            case "false":
            case "no":
            case "off":
            case "disabled":
            case "inactive":
                return false;
            default:
                return defaultValue;
        }
    }

    /**
     * For each key in turn the root is checked before the detail object, so an earlier key in
     * either object beats a later one; the first key present decides the result even when its
     * value is unrecognised and falls back to the default.
     */
    private boolean resolveServerFlag(JSONObject mainJson, JSONObject appDetailObj, boolean defaultValue, String... keys) {
        for (String key : keys) {
            Object rawValue = rawValueForKey(mainJson, key);
            if (rawValue != null) {
                return parseBackendStatusFlag(rawValue, defaultValue);
            }

            rawValue = rawValueForKey(appDetailObj, key);
            if (rawValue != null) {
                return parseBackendStatusFlag(rawValue, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Missing and JSON-null keys both return null here, which makes resolveServerFlag move on to
     * the next object or key.
     */
    private Object rawValueForKey(JSONObject jsonObject, String key) {
        if (jsonObject == null || TextUtils.isEmpty(key) || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.opt(key);
    }

    /**
     * All ad fields are reset first, so a response without ad data leaves ads off instead of
     * keeping values from an earlier run.
     */
    private void applyAdConfiguration(JSONObject mainJson) {
        Constant.adNetworkType = "";
        Constant.appIdOrPublisherId = "";
        Constant.bannerId = "";
        Constant.interstitialId = "";
        Constant.interstitialAdCount = 0;
        Constant.isBanner = false;
        Constant.isInterstitial = false;

        JSONObject primaryAdObject = resolvePrimaryAdObject(mainJson);
        if (primaryAdObject == null) {
            return;
        }

        // Ad fields may sit in an ads_info object, in the first element of an ads_info array, or
        // directly on the primary ad object, which is the final fallback.
        JSONObject adsInfoObject = primaryAdObject.optJSONObject("ads_info");
        if (adsInfoObject == null) {
            JSONArray adsInfoArray = primaryAdObject.optJSONArray("ads_info");
            if (adsInfoArray != null && adsInfoArray.length() > 0) {
                adsInfoObject = adsInfoArray.optJSONObject(0);
            }
        }
        if (adsInfoObject == null) {
            adsInfoObject = primaryAdObject;
        }

        // The network type is searched in the primary object first, then ads_info, then the root,
        // while the id lookups below search ads_info first.
        Constant.adNetworkType = normalizeAdNetworkType(pickFirstNonEmptyValue(
                primaryAdObject,
                adsInfoObject,
                mainJson,
                "ad_id",
                "ad_network_type",
                "ad_network",
                "ad_network_id",
                "network_type",
                "network"
        ));
        Constant.appIdOrPublisherId = pickFirstNonEmptyValue(
                adsInfoObject,
                primaryAdObject,
                mainJson,
                "publisher_id",
                "app_id",
                "application_id",
                "sdk_key",
                "unity_game_id",
                "unity_app_id",
                "startapp_app_id",
                "startapp_appid",
                "wortise_app_id",
                "facebook_app_id",
                "admob_app_id",
                "applovin_sdk_key"
        );
        Constant.bannerId = pickFirstNonEmptyValue(
                adsInfoObject,
                primaryAdObject,
                mainJson,
                "banner_id",
                "banner_ad_id",
                "banner_unit_id",
                "banner_placement_id",
                "admob_banner_id",
                "fb_banner_id",
                "facebook_banner_id",
                "applovin_banner_id",
                "max_banner_id",
                "wortise_banner_id"
        );
        Constant.interstitialId = pickFirstNonEmptyValue(
                adsInfoObject,
                primaryAdObject,
                mainJson,
                "interstitial_id",
                "interstitial_ad_id",
                "interstitial_unit_id",
                "interstitial_placement_id",
                "admob_interstitial_id",
                "fb_interstitial_id",
                "facebook_interstitial_id",
                "applovin_interstitial_id",
                "max_interstitial_id",
                "wortise_interstitial_id",
                "unity_placement_id",
                "unity_interstitial_id"
        );

        // The master switch defaults to off, and the banner and interstitial switches fall back to
        // it, so with no switches at all both stay off.
        boolean isAdsOn = parseBooleanFlag(adsInfoObject, primaryAdObject, mainJson, false, "ad_on_off", "ads_on_off", "ads_status", "ads_enabled", "is_ads");
        boolean isBannerOn = parseBooleanFlag(adsInfoObject, primaryAdObject, mainJson, isAdsOn, "banner_on_off", "banner_status", "banner_enabled", "is_banner");
        boolean isInterstitialOn = parseBooleanFlag(adsInfoObject, primaryAdObject, mainJson, isAdsOn, "interstitial_on_off", "interstitial_status", "interstitial_enabled", "is_interstitial");
        // Negative counts are clamped to 0, and unparsable or missing counts give 0;
        // normalizeAdConfiguration raises this to at least 1 when interstitials stay on.
        int interstitialAdCount = parsePositiveInt(
                adsInfoObject,
                primaryAdObject,
                mainJson,
                0,
                "interstitial_clicks",
                "interstitial_click_count",
                "interstitial_click",
                "ad_clicks",
                "interstitial_ad_click",
                "interstitial_count"
        );

        // Banner and interstitial can become true only when the application says ads should be
        // shown; otherwise they keep the false values from the reset above.
        if (myApplication.shouldShowAds()) {
            Constant.isBanner = isBannerOn;
            Constant.isInterstitial = isInterstitialOn;
        }
        Constant.interstitialAdCount = interstitialAdCount;
        normalizeAdConfiguration();
    }

    /**
     * Finds the object holding ad settings: the first ads_list entry, then the same search
     * repeated inside a VIDEO_STREAMING_APP object or the first element of such an array, then the
     * root itself if it has any ad key.
     */
    private JSONObject resolvePrimaryAdObject(JSONObject mainJson) {
        JSONArray adsList = mainJson.optJSONArray("ads_list");
        if (adsList != null && adsList.length() > 0) {
            JSONObject firstAd = adsList.optJSONObject(0);
            if (firstAd != null) {
                return firstAd;
            }
        }

        JSONObject appDetailObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        // The identity check keeps the search from recursing into the object it is already
        // searching.
        if (appDetailObject != null && appDetailObject != mainJson) {
            JSONObject nestedAdObject = resolvePrimaryAdObject(appDetailObject);
            if (nestedAdObject != null) {
                return nestedAdObject;
            }
        }

        JSONArray appDetailArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (appDetailArray != null && appDetailArray.length() > 0) {
            JSONObject firstAppObject = appDetailArray.optJSONObject(0);
            if (firstAppObject != null && firstAppObject != mainJson) {
                JSONObject nestedAdObject = resolvePrimaryAdObject(firstAppObject);
                if (nestedAdObject != null) {
                    return nestedAdObject;
                }
            }
        }

        if (mainJson.has("ads_info") || mainJson.has("ad_id")
                || mainJson.has("ad_network_type")
                || mainJson.has("banner_id") || mainJson.has("interstitial_id")) {
            return mainJson;
        }

        return null;
    }

    /**
     * Makes the ad settings consistent. An unknown network code clears everything; a raw value
     * such as "ironsource" is passed through unmapped by normalizeAdNetworkType and is cleared
     * here.
     */
    private void normalizeAdConfiguration() {
        if (!isSupportedAdNetwork(Constant.adNetworkType)) {
            Constant.adNetworkType = "";
            Constant.isBanner = false;
            Constant.isInterstitial = false;
            Constant.interstitialAdCount = 0;
            return;
        }

        // Unity ("6") has no banner support here
        if ("6".equals(Constant.adNetworkType)) {
            Constant.isBanner = false;
        }

        // A network that needs unit ids cannot keep a banner or interstitial without one; code "2"
        // is exempt from both checks.
        if (Constant.isBanner && adNetworkRequiresBannerUnitId(Constant.adNetworkType) && TextUtils.isEmpty(Constant.bannerId)) {
            Constant.isBanner = false;
        }
        if (Constant.isInterstitial && adNetworkRequiresInterstitialUnitId(Constant.adNetworkType) && TextUtils.isEmpty(Constant.interstitialId)) {
            Constant.isInterstitial = false;
        }

        // Interstitials that stay on get a count of at least 1, so a server count of 0 becomes 1;
        // when they are off, the count is forced to 0.
        if (Constant.isInterstitial) {
            Constant.interstitialAdCount = Math.max(1, Constant.interstitialAdCount);
        } else {
            Constant.interstitialAdCount = 0;
        }
    }

    private boolean isSupportedAdNetwork(String adNetworkType) {
        return "1".equals(adNetworkType)
                || "2".equals(adNetworkType)
                || "3".equals(adNetworkType)
                || "4".equals(adNetworkType)
                || "5".equals(adNetworkType)
                || "6".equals(adNetworkType);
    }

    private boolean adNetworkRequiresBannerUnitId(String adNetworkType) {
        return !"2".equals(adNetworkType);
    }

    private boolean adNetworkRequiresInterstitialUnitId(String adNetworkType) {
        return !"2".equals(adNetworkType);
    }

    /**
     * Accepts a smaller set of values than parseBackendStatusFlag: "enabled" or "active" fall back
     * to the default, and a numeric 2, read as the string "2", does too.
     */
    private boolean parseBooleanFlag(JSONObject primaryObject, JSONObject secondaryObject, JSONObject rootObject, boolean defaultValue, String... keys) {
        String rawValue = pickFirstNonEmptyValue(primaryObject, secondaryObject, rootObject, keys);
        if (TextUtils.isEmpty(rawValue)) {
            return defaultValue;
        }

        String value = rawValue.trim();
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
            return true;
        }

        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
            return false;
        }

        return defaultValue;
    }

    /**
     * Example: "5" gives 5, "-3" gives 0, while "2.5" and "abc" fail to parse and return the
     * default.
     */
    private int parsePositiveInt(JSONObject primaryObject, JSONObject secondaryObject, JSONObject rootObject, int defaultValue, String... keys) {
        String rawValue = pickFirstNonEmptyValue(primaryObject, secondaryObject, rootObject, keys);
        if (TextUtils.isEmpty(rawValue)) {
            return defaultValue;
        }

        try {
            return Math.max(0, Integer.parseInt(rawValue.trim()));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Each key is tried in all three objects before the next key; null objects are allowed and
     * simply yield no value.
     */
    private String pickFirstNonEmptyValue(JSONObject primaryObject, JSONObject secondaryObject, JSONObject rootObject, String... keys) {
        for (String key : keys) {
            String value = valueForKey(primaryObject, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }

            value = valueForKey(secondaryObject, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }

            value = valueForKey(rootObject, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    // Maps network names to codes: 1 AdMob, 2 StartApp, 3 Facebook, 4 AppLovin, 5 Wortise, 6 Unity
    private String normalizeAdNetworkType(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }

        String value = rawValue.trim().toLowerCase(Locale.US)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");

        if ("1".equals(value) || "admob".equals(value) || "google".equals(value) || "googleadmob".equals(value)) {
            return "1";
        }
        if ("2".equals(value) || "startapp".equals(value)) {
            return "2";
        }
        if ("3".equals(value) || "facebook".equals(value) || "meta".equals(value) || "audiencenetwork".equals(value)) {
            return "3";
        }
        if ("4".equals(value) || "applovin".equals(value) || "applovinmax".equals(value) || "max".equals(value)) {
            return "4";
        }
        if ("5".equals(value) || "wortise".equals(value)) {
            return "5";
        }
        if ("6".equals(value) || "unity".equals(value) || "unityads".equals(value)) {
            return "6";
        }

        return rawValue.trim();
    }

    /**
     * The flag blocks every later scheduleLaunchOnce call and the guard is cancelled; the dialog
     * cannot be dismissed, and its only button closes the activity.
     */
    private void invalidDialog() {
        isInvalidDialogVisible = true;
        launchGuardHandler.removeCallbacksAndMessages(null);

        new AlertDialog.Builder(SplashActivity.this)
                .setTitle(getString(R.string.invalid_license))
                .setMessage(getString(R.string.license_msg))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * An update is forced only when it is enabled, cannot be cancelled, and has a link and a
     * positive version; example: installed 40 and server 42 forces it, and installed 42 does not.
     */
    private boolean shouldForceMandatoryUpdate() {
        if (!Constant.isAppUpdate || Constant.isAppUpdateCancel) {
            return false;
        }

        if (TextUtils.isEmpty(Constant.appUpdateUrl) || Constant.appUpdateVersion <= 0) {
            return false;
        }

        return resolveInstalledVersionCode() < Constant.appUpdateVersion;
    }

    /**
     * On API 28 and later the long version code is narrowed to int; any lookup failure returns 0,
     * and then any positive server version forces the update.
     */
    private int resolveInstalledVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return (int) packageInfo.getLongVersionCode();
            }

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Marks the launch as taken and cancels pending runnables, so callbacks arriving later cannot
     * route past the update screen; the update link, description and version travel as extras.
     */
    private void openMandatoryUpdateScreen() {
        if (mIsBackButtonPressed || isFinishing() || isDestroyed()) {
            return;
        }
        hasScheduledLaunch = true;
        launchGuardHandler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(SplashActivity.this, AppUpdateActivity.class);
        intent.putExtra("extra_update_url", Constant.appUpdateUrl);
        intent.putExtra("extra_update_desc", Constant.appUpdateDesc);
        intent.putExtra("extra_update_version_code", Constant.appUpdateVersion);
        startActivity(intent);
        finish();
    }

    /**
     * Both outcomes start the warm-up and then routing; only a successful fetch saves new player
     * settings, so a failed fetch still lets the app continue.
     */
    private void loadPlayerSettingsAndContinue() {
        PlayerSettingsRepository playerSettingsRepository = new PlayerSettingsRepository();
        playerSettingsRepository.fetch(myApplication, new PlayerSettingsRepository.Callback() {
            @Override
            public void onLoaded(PlayerSettings settings) {
                myApplication.savePlayerSettings(settings);
                AppStartupWarmup.start(myApplication);
                if (!isWelcomeMode) {
                    scheduleLaunchOnce();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                AppStartupWarmup.start(myApplication);
                if (!isWelcomeMode) {
                    scheduleLaunchOnce();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the guard and any posted launch; the launch runnable calls splashScreen
        // directly, without rechecking whether the activity is still alive.
        launchGuardHandler.removeCallbacksAndMessages(null);
    }

    /**
     * For each key, the root is checked before the detail object; the resolved values are saved
     * and also passed on as fallbacks for the purchase redirect.
     */
    private void saveSupportLinks(JSONObject mainJson, JSONObject appDetailObj) {
        String whatsapp = pickFirstNonEmpty(
                mainJson,
                appDetailObj,
                "support_whatsapp",
                "representative_whatsapp",
                "subscription_whatsapp",
                "gift_whatsapp",
                "sales_whatsapp",
                "whatsapp_number",
                "whatsapp"
        );
        String telegram = pickFirstNonEmpty(
                mainJson,
                appDetailObj,
                "support_telegram",
                "representative_telegram",
                "subscription_telegram",
                "gift_telegram",
                "sales_telegram",
                "telegram_username",
                "telegram"
        );
        String website = pickFirstNonEmpty(
                mainJson,
                appDetailObj,
                "support_website",
                "representative_website",
                "subscription_website",
                "gift_website",
                "sales_website",
                "gift_purchase_url",
                "checkout_url",
                "app_website",
                "website"
        );

        myApplication.saveSupportChannels(whatsapp, telegram, website);
        savePurchaseRedirect(mainJson, appDetailObj, whatsapp, telegram, website);
    }

    private void savePurchaseRedirect(
            JSONObject mainJson,
            JSONObject appDetailObj,
            String supportWhatsapp,
            String supportTelegram,
            String supportWebsite
    ) {
        // Each redirect value is taken from the nested purchase_redirect object, then from a flat
        // purchase_ key on the detail object, then from the support value; type falls back to
        // "internal" when no key is present.
        JSONObject purchaseRedirectObj = appDetailObj.optJSONObject("purchase_redirect");
        String type = purchaseRedirectObj != null
                ? purchaseRedirectObj.optString("type", appDetailObj.optString("purchase_redirect_type", "internal"))
                : appDetailObj.optString("purchase_redirect_type", "internal");
        String whatsapp = purchaseRedirectObj != null
                ? purchaseRedirectObj.optString("whatsapp", appDetailObj.optString("purchase_whatsapp", supportWhatsapp))
                : appDetailObj.optString("purchase_whatsapp", supportWhatsapp);
        String telegram = purchaseRedirectObj != null
                ? purchaseRedirectObj.optString("telegram", appDetailObj.optString("purchase_telegram", supportTelegram))
                : appDetailObj.optString("purchase_telegram", supportTelegram);
        String customUrl = purchaseRedirectObj != null
                ? purchaseRedirectObj.optString("custom_url", appDetailObj.optString("purchase_custom_url", supportWebsite))
                : appDetailObj.optString("purchase_custom_url", supportWebsite);

        myApplication.savePurchaseRedirect(type, whatsapp, telegram, customUrl);
    }

    /**
     * Reads either a nested account_verification object or flat keys on the detail object; in the
     * flat form both messaging-channel flags are always false.
     */
    private void saveAccountVerificationConfig(JSONObject mainJson, JSONObject appDetailObj) {
        JSONObject verificationObj = appDetailObj.optJSONObject("account_verification");
        boolean required;
        boolean verified;
        String phone;
        boolean whatsappEnabled;
        boolean telegramEnabled;

        if (verificationObj != null) {
            required = verificationObj.optBoolean("required", false);
            verified = verificationObj.optBoolean("verified", false);
            phone = verificationObj.optString("phone", "");
            whatsappEnabled = verificationObj.optBoolean("whatsapp_enabled", false);
            telegramEnabled = verificationObj.optBoolean("telegram_enabled", false);
        } else {
            required = appDetailObj.optBoolean("account_verification_required", false);
            verified = appDetailObj.optBoolean("account_verified", false);
            phone = appDetailObj.optString("verification_phone", "");
            whatsappEnabled = false;
            telegramEnabled = false;
        }

        myApplication.saveAccountVerificationState(required, verified, phone, whatsappEnabled, telegramEnabled);
    }

    /**
     * Every text comes from auth_ui when that object exists, and otherwise from the flat key on
     * the detail object; the strings default to empty with no cross-fallback.
     */
    private void saveAuthUi(JSONObject mainJson, JSONObject appDetailObj) {
        JSONObject authUiObj = appDetailObj.optJSONObject("auth_ui");
        String backgroundImage = authUiObj != null
                ? authUiObj.optString("background_image", "")
                : appDetailObj.optString("auth_background_image", "");
        String signInTitle = authUiObj != null
                ? authUiObj.optString("sign_in_title", "")
                : appDetailObj.optString("sign_in_title", "");
        String signInSubtitle = authUiObj != null
                ? authUiObj.optString("sign_in_subtitle", "")
                : appDetailObj.optString("sign_in_subtitle", "");
        String forgotPasswordTitle = authUiObj != null
                ? authUiObj.optString("forgot_password_title", "")
                : appDetailObj.optString("forgot_password_title", "");
        String forgotPasswordSubtitle = authUiObj != null
                ? authUiObj.optString("forgot_password_subtitle", "")
                : appDetailObj.optString("forgot_password_subtitle", "");
        String resetTargetTemplate = authUiObj != null
                ? authUiObj.optString("reset_target_template", "")
                : appDetailObj.optString("reset_target_template", "");
        String accountVerificationTitle = authUiObj != null
                ? authUiObj.optString("account_verification_title", "")
                : appDetailObj.optString("account_verification_title", "");
        String accountVerificationSubtitle = authUiObj != null
                ? authUiObj.optString("account_verification_subtitle", "")
                : appDetailObj.optString("account_verification_subtitle", "");
        String resetVerificationTitle = authUiObj != null
                ? authUiObj.optString("reset_verification_title", "")
                : appDetailObj.optString("reset_verification_title", "");
        String resetVerificationSubtitle = authUiObj != null
                ? authUiObj.optString("reset_verification_subtitle", "")
                : appDetailObj.optString("reset_verification_subtitle", "");
        String dashboardTitle = authUiObj != null
                ? authUiObj.optString("dashboard_title", "")
                : appDetailObj.optString("dashboard_title", "");
        String dashboardSubtitle = authUiObj != null
                ? authUiObj.optString("dashboard_subtitle", "")
                : appDetailObj.optString("dashboard_subtitle", "");
        // Only the cooldown falls back across forms: nested value, then flat value, then 60
        // seconds.
        int resetCooldown = authUiObj != null
                ? authUiObj.optInt("password_reset_cooldown_seconds", appDetailObj.optInt("password_reset_cooldown_seconds", 60))
                : appDetailObj.optInt("password_reset_cooldown_seconds", 60);

        myApplication.saveAuthUiConfig(
                backgroundImage,
                signInTitle,
                signInSubtitle,
                forgotPasswordTitle,
                forgotPasswordSubtitle,
                resetTargetTemplate,
                accountVerificationTitle,
                accountVerificationSubtitle,
                resetVerificationTitle,
                resetVerificationSubtitle,
                dashboardTitle,
                dashboardSubtitle,
                resetCooldown
        );
    }

    /**
     * The promo object is searched in four places, plan then subscription key, first on the detail
     * object and then on the root; it may remain null, and the lookups below still fall through to
     * detail and root keys.
     */
    private void savePlanPromoConfig(JSONObject mainJson, JSONObject appDetailObj) {
        JSONObject promoObj = appDetailObj.optJSONObject("plan_promo_popup");
        if (promoObj == null) {
            promoObj = appDetailObj.optJSONObject("subscription_promo_popup");
        }
        if (promoObj == null) {
            promoObj = mainJson.optJSONObject("plan_promo_popup");
        }
        if (promoObj == null) {
            promoObj = mainJson.optJSONObject("subscription_promo_popup");
        }

        // The promo is enabled by default and its cooldown defaults to 24 hours; the text fields
        // default to empty strings.
        boolean enabled = parseBooleanFlag(promoObj, appDetailObj, mainJson, true, "enabled", "plan_promo_enabled", "subscription_promo_enabled");
        int cooldownHours = parsePositiveInt(promoObj, appDetailObj, mainJson, 24, "cooldown_hours", "cooldown", "plan_promo_cooldown_hours", "subscription_promo_cooldown_hours");
        String badge = pickFirstNonEmptyValue(promoObj, appDetailObj, mainJson, "badge", "badge_text", "plan_promo_badge", "subscription_promo_badge");
        String title = pickFirstNonEmptyValue(promoObj, appDetailObj, mainJson, "title", "plan_promo_title", "subscription_promo_title");
        String message = pickFirstNonEmptyValue(promoObj, appDetailObj, mainJson, "message", "description", "plan_promo_message", "subscription_promo_message");
        String actionText = pickFirstNonEmptyValue(promoObj, appDetailObj, mainJson, "action_text", "cta_text", "button_text", "plan_promo_action", "subscription_promo_action");
        String dismissText = pickFirstNonEmptyValue(promoObj, appDetailObj, mainJson, "dismiss_text", "secondary_text", "cancel_text", "plan_promo_dismiss", "subscription_promo_dismiss");

        myApplication.savePlanPromoConfig(enabled, badge, title, message, actionText, dismissText, cooldownHours);
    }

    /**
     * Stores the raw submenu configuration for each of the four sections under its own key, using
     * the same extraction for each.
     */
    private void saveCatalogSubmenus(JSONObject mainJson, JSONObject appDetailObj) {
        myApplication.saveCatalogSubmenuConfig("home", CatalogSubmenuParser.extractSectionRaw(mainJson, appDetailObj, "home"));
        myApplication.saveCatalogSubmenuConfig("movies", CatalogSubmenuParser.extractSectionRaw(mainJson, appDetailObj, "movies"));
        myApplication.saveCatalogSubmenuConfig("shows", CatalogSubmenuParser.extractSectionRaw(mainJson, appDetailObj, "shows"));
        myApplication.saveCatalogSubmenuConfig("sports", CatalogSubmenuParser.extractSectionRaw(mainJson, appDetailObj, "sports"));
    }

    /**
     * An empty string is saved when no alias is present, which replaces any earlier value.
     */
    private void saveMovieTop10Source(JSONObject mainJson, JSONObject appDetailObj) {
        String sourceSection = pickFirstNonEmpty(
                mainJson,
                appDetailObj,
                "movies_top10_source",
                "movies_top10_section",
                "movie_top10_source",
                "movie_top10_section",
                "top10_section",
                "top10_source",
                "top_10_section",
                "top_10_source"
        );
        myApplication.saveMovieTop10Source(sourceSection);
    }

    /**
     * A two-object variant of pickFirstNonEmptyValue: for each key, the root is checked before the
     * detail object.
     */
    private String pickFirstNonEmpty(JSONObject mainJson, JSONObject appDetailObj, String... keys) {
        for (String key : keys) {
            String value = valueForKey(mainJson, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }

            value = valueForKey(appDetailObj, key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Missing keys, JSON nulls and a null object all return an empty string, which the pick
     * helpers treat as absent.
     */
    private String valueForKey(JSONObject jsonObject, String key) {
        if (jsonObject == null || TextUtils.isEmpty(key) || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return "";
        }
        // optString converts scalars to text, so 3 becomes "3" and true becomes "true", before the
        // value is trimmed.
        return jsonObject.optString(key, "").trim();
    }

    /**
     * Initialises only the SDK for the selected network, and does so only when banners,
     * interstitials or reward unlock are enabled; an empty or unknown code matches no case.
     */
    private void initializeAds() {
        if (!Constant.isBanner && !Constant.isInterstitial && !(myApplication != null && myApplication.isRewardUnlockEnabled())) {
            return;
        }

        switch (Constant.adNetworkType) {
            case "1":
                // The completion callback is empty, so the initialisation result is not checked
                // here.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                break;

            case "2":
                // StartApp starts only when an app id is present, with test ads, return ads and
                // its splash ad turned off.
                if (!TextUtils.isEmpty(Constant.appIdOrPublisherId)) {
                    StartAppSDK.setTestAdsEnabled(false);
                    StartAppSDK.init(this, Constant.appIdOrPublisherId);
                    StartAppSDK.enableReturnAds(false);
                    StartAppAd.disableSplash();
                }
                break;

            case "3":
                AudienceNetworkAds.initialize(this);
                break;

            case "4":
                // Selects the "max" mediation provider before the SDK is initialised, with an
                // empty completion callback.
                AppLovinSdk.getInstance(this).setMediationProvider("max");
                AppLovinSdk.getInstance(this).getSettings().setTestDeviceAdvertisingIds(Arrays.asList("9f08fe13-c55d-400b-994c-400ec52cf80f"));
                AppLovinSdk.getInstance(this).initializeSdk(configuration -> {
                });
                break;

            case "5":
                // Wortise starts only when an app id is present.
                if (!TextUtils.isEmpty(Constant.appIdOrPublisherId)) {
                    WortiseSdk.initialize(this, Constant.appIdOrPublisherId);
                }
                break;

            case "6":
                // Unity is initialised at most once per process, in non-test mode, and only when a
                // game id is present; both listener callbacks are empty.
                if (!TextUtils.isEmpty(Constant.appIdOrPublisherId) && !UnityAds.isInitialized()) {
                    UnityAds.initialize(getApplicationContext(), Constant.appIdOrPublisherId, false, new IUnityAdsInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                        }

                        @Override
                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String error) {
                        }
                    });
                }
                break;
        }
    }
}
