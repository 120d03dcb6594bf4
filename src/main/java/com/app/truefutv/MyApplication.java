/*
 * Application singleton that starts process-wide services and keeps most app state in one private
 * SharedPreferences file. That state covers login and session data, server-supplied UI and player
 * settings, plan, trial and reward access, search history, cached screen payloads and per-user
 * playback progress. hasActivePlan merges the server plan flag with a per-email welcome trial.
 * Trial and reward checks delete their own expired entries when read, so calling a getter can
 * change stored state. Losing a plan or ending a trial raises a membership-expired gate and a
 * single pending access notice, which plan activation, rewards and logout clear.
 */
package com.app.truefutv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.app.item.CatalogSubmenuItem;
import com.app.item.PlayerSettings;
import com.app.util.CatalogSubmenuParser;
import com.app.util.ImagePipeline;
import com.app.util.NotificationContentRouter;
import com.app.util.NotificationHistoryStore;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application implements LifecycleObserver {

    /**
     * Set by both the constructor and onCreate to the same object; getInstance hands it out to
     * code that has no Context.
     */
    private static MyApplication mInstance;

    /**
     * Reassigned to the same named private preferences file at the start of nearly every accessor
     * instead of being cached once; it is public, so other code can read it after any call here.
     */
    public SharedPreferences preferences;
    /**
     * Name of the single preferences file that every method here reads and writes; changing it
     * would leave all earlier state unread, including the stable device id and trial grants.
     */
    public String prefName = "VideoStreamingApp";
    /**
     * Keys of the player settings block. savePlayerSettings writes each of them and
     * getPlayerSettings reads each back, so a new setting must be added to both methods to survive
     * a round trip.
     */
    private static final String PREF_PLAYER_DEFAULT_ADS = "pref_player_default_ads";
    private static final String PREF_VAST_TYPE = "pref_vast_type";
    private static final String PREF_VAST_URL = "pref_vast_url";
    private static final String PREF_AD_ON_OFF = "pref_ad_on_off";
    private static final String PREF_AD_URL = "pref_ad_url";
    private static final String PREF_AD_VIDEO_TYPE = "pref_ad_video_type";
    private static final String PREF_AD_VIDEO_URL = "pref_ad_video_url";
    private static final String PREF_WELCOME_TRIAL_ON_OFF = "pref_welcome_trial_on_off";
    private static final String PREF_WELCOME_TRIAL_HOURS = "pref_welcome_trial_hours";
    private static final String PREF_WELCOME_TRIAL_TITLE = "pref_welcome_trial_title";
    private static final String PREF_WELCOME_TRIAL_MESSAGE = "pref_welcome_trial_message";
    private static final String PREF_WELCOME_TRIAL_BUTTON = "pref_welcome_trial_button";
    private static final String PREF_MEMBERSHIP_EXPIRED_TITLE = "pref_membership_expired_title";
    private static final String PREF_MEMBERSHIP_EXPIRED_MESSAGE = "pref_membership_expired_message";
    private static final String PREF_MEMBERSHIP_EXPIRED_BUTTON = "pref_membership_expired_button";
    private static final String PREF_FEATURE_AUTO_NEXT_EPISODE_APP = "pref_feature_auto_next_episode_app";
    private static final String PREF_FEATURE_RESUME_PLAYBACK_APP = "pref_feature_resume_playback_app";
    private static final String PREF_REWARD_UNLOCK_ON_OFF = "pref_reward_unlock_on_off";
    private static final String PREF_REWARD_UNLOCK_ADS_COUNT = "pref_reward_unlock_ads_count";
    private static final String PREF_REWARD_UNLOCK_HOURS = "pref_reward_unlock_hours";
    private static final String PREF_REWARD_PANEL_TITLE = "pref_reward_panel_title";
    private static final String PREF_REWARD_PANEL_SUBTITLE = "pref_reward_panel_subtitle";
    private static final String PREF_REWARD_BENEFITS_TEXT = "pref_reward_benefits_text";
    private static final String PREF_REWARD_OR_TEXT = "pref_reward_or_text";
    private static final String PREF_REWARD_CONTENT_TITLE = "pref_reward_content_title";
    private static final String PREF_REWARD_CONTENT_DESCRIPTION = "pref_reward_content_description";
    private static final String PREF_REWARD_PLATFORM_TITLE = "pref_reward_platform_title";
    private static final String PREF_REWARD_PLATFORM_DESCRIPTION = "pref_reward_platform_description";
    private static final String PREF_REWARD_WATCH_BUTTON_TEXT = "pref_reward_watch_button_text";
    private static final String PREF_REWARD_WATCH_PLATFORM_BUTTON_TEXT = "pref_reward_watch_platform_button_text";
    private static final String PREF_REWARD_CLOSE_BUTTON_TEXT = "pref_reward_close_button_text";
    private static final String PREF_REWARD_SUCCESS_TITLE = "pref_reward_success_title";
    private static final String PREF_REWARD_SUCCESS_MESSAGE = "pref_reward_success_message";
    private static final String PREF_REWARD_SUCCESS_PLATFORM_TITLE = "pref_reward_success_platform_title";
    private static final String PREF_REWARD_SUCCESS_PLATFORM_MESSAGE = "pref_reward_success_platform_message";
    /**
     * Holds the normalized email of a newly registered account; activateWelcomeTrialIfEligible
     * grants a trial only when the login email matches it.
     */
    private static final String PREF_PENDING_SIGNUP_TRIAL_EMAIL = "pref_pending_signup_trial_email";
    /**
     * A single slot holding at most one notice type; marking a new type replaces whatever was
     * waiting.
     */
    private static final String PREF_PENDING_ACCESS_NOTICE_TYPE = "pref_pending_access_notice_type";
    /**
     * Boolean raised when access lapses; shouldShowMembershipExpiredGate reads it together with
     * the pending notice slot.
     */
    private static final String PREF_MEMBERSHIP_EXPIRED_GATE = "pref_membership_expired_gate";
    /**
     * One JSON array per catalog section, chosen by getCatalogSubmenuPref; any unrecognized
     * section name falls back to the home key.
     */
    private static final String PREF_CATALOG_HOME_SUBMENUS = "pref_catalog_home_submenus";
    private static final String PREF_CATALOG_MOVIES_SUBMENUS = "pref_catalog_movies_submenus";
    private static final String PREF_CATALOG_SHOWS_SUBMENUS = "pref_catalog_shows_submenus";
    private static final String PREF_CATALOG_SPORTS_SUBMENUS = "pref_catalog_sports_submenus";
    private static final String PREF_SEARCH_HISTORY = "pref_search_history";
    /**
     * Raw cached screen payloads, stored and returned unchanged apart from null becoming empty.
     */
    private static final String PREF_HOME_PAYLOAD = "pref_home_payload";
    private static final String PREF_MOVIES_PAYLOAD = "pref_movies_payload";
    private static final String PREF_SHOWS_PAYLOAD = "pref_shows_payload";
    private static final String PREF_GENRES_PAYLOAD = "pref_genres_payload";
    /**
     * Base names for the platform-wide reward. An underscore and the sanitized user id are
     * appended, so each account keeps its own progress and expiry.
     */
    private static final String PREF_PLATFORM_REWARD_PROGRESS = "pref_platform_reward_progress";
    private static final String PREF_PLATFORM_REWARD_EXPIRY = "pref_platform_reward_expiry";
    private static final String PREF_AUTH_BACKGROUND_IMAGE = "pref_auth_background_image";
    private static final String PREF_AUTH_SIGN_IN_TITLE = "pref_auth_sign_in_title";
    private static final String PREF_AUTH_SIGN_IN_SUBTITLE = "pref_auth_sign_in_subtitle";
    private static final String PREF_AUTH_FORGOT_PASSWORD_TITLE = "pref_auth_forgot_password_title";
    private static final String PREF_AUTH_FORGOT_PASSWORD_SUBTITLE = "pref_auth_forgot_password_subtitle";
    private static final String PREF_AUTH_RESET_TARGET_TEMPLATE = "pref_auth_reset_target_template";
    private static final String PREF_AUTH_ACCOUNT_VERIFICATION_TITLE = "pref_auth_account_verification_title";
    private static final String PREF_AUTH_ACCOUNT_VERIFICATION_SUBTITLE = "pref_auth_account_verification_subtitle";
    private static final String PREF_AUTH_RESET_VERIFICATION_TITLE = "pref_auth_reset_verification_title";
    private static final String PREF_AUTH_RESET_VERIFICATION_SUBTITLE = "pref_auth_reset_verification_subtitle";
    private static final String PREF_AUTH_DASHBOARD_TITLE = "pref_auth_dashboard_title";
    private static final String PREF_AUTH_DASHBOARD_SUBTITLE = "pref_auth_dashboard_subtitle";
    private static final String PREF_AUTH_PASSWORD_RESET_COOLDOWN_SECONDS = "pref_auth_password_reset_cooldown_seconds";
    private static final String PREF_SUPPORT_WHATSAPP = "pref_support_whatsapp";
    private static final String PREF_SUPPORT_TELEGRAM = "pref_support_telegram";
    private static final String PREF_SUPPORT_WEBSITE = "pref_support_website";
    private static final String PREF_PURCHASE_REDIRECT_TYPE = "pref_purchase_redirect_type";
    private static final String PREF_PURCHASE_REDIRECT_WHATSAPP = "pref_purchase_redirect_whatsapp";
    private static final String PREF_PURCHASE_REDIRECT_TELEGRAM = "pref_purchase_redirect_telegram";
    private static final String PREF_PURCHASE_REDIRECT_CUSTOM_URL = "pref_purchase_redirect_custom_url";
    private static final String PREF_PLAN_PROMO_ENABLED = "pref_plan_promo_enabled";
    private static final String PREF_PLAN_PROMO_BADGE = "pref_plan_promo_badge";
    private static final String PREF_PLAN_PROMO_TITLE = "pref_plan_promo_title";
    private static final String PREF_PLAN_PROMO_MESSAGE = "pref_plan_promo_message";
    private static final String PREF_PLAN_PROMO_ACTION = "pref_plan_promo_action";
    private static final String PREF_PLAN_PROMO_DISMISS = "pref_plan_promo_dismiss";
    private static final String PREF_PLAN_PROMO_COOLDOWN_HOURS = "pref_plan_promo_cooldown_hours";
    private static final String PREF_PLAN_PROMO_LAST_SHOWN_AT = "pref_plan_promo_last_shown_at";
    private static final String PREF_MOVIES_TOP10_SOURCE = "pref_movies_top10_source";
    /**
     * Completed with a normalized email. Trial expiry deletes only the expiry entry, so the
     * granted flag stays and the same email cannot get a second trial through
     * activateWelcomeTrialIfEligible.
     */
    private static final String PREF_WELCOME_TRIAL_GRANTED_PREFIX = "pref_welcome_trial_granted_";
    private static final String PREF_WELCOME_TRIAL_EXPIRY_PREFIX = "pref_welcome_trial_expiry_";
    /**
     * These prefixes are followed by the sanitized user id and content id, built by the key
     * builders near the end of the class.
     */
    private static final String PREF_PLAYBACK_PROGRESS_PREFIX = "pref_playback_progress_";
    private static final String PREF_PLAYBACK_POSITION_PREFIX = "pref_playback_position_";
    private static final String PREF_PLAYBACK_DURATION_PREFIX = "pref_playback_duration_";
    private static final String PREF_REWARD_PROGRESS_PREFIX = "pref_reward_progress_";
    private static final String PREF_REWARD_EXPIRY_PREFIX = "pref_reward_expiry_";
    /**
     * Cached device id; once written, getOrCreateDeviceId returns it unchanged.
     */
    private static final String PREF_STABLE_DEVICE_ID = "pref_stable_device_id";
    /**
     * Per-user ad switch. It defaults to true, and logout resets it to true.
     */
    private static final String PREF_USER_AD_STATUS = "pref_user_ad_status";
    /**
     * Plan flag as last reported by the server, kept apart from the local welcome trial so
     * hasServerPlan can tell the two apart.
     */
    private static final String PREF_USER_SERVER_PLAN_ACTIVE = "pref_user_server_plan_active";
    private static final String PREF_ACCOUNT_VERIFICATION_REQUIRED = "pref_account_verification_required";
    private static final String PREF_ACCOUNT_VERIFIED = "pref_account_verified";
    private static final String PREF_ACCOUNT_VERIFICATION_PHONE = "pref_account_verification_phone";
    private static final String PREF_ACCOUNT_VERIFICATION_WHATSAPP = "pref_account_verification_whatsapp";
    private static final String PREF_ACCOUNT_VERIFICATION_TELEGRAM = "pref_account_verification_telegram";
    private static final String PREF_PENDING_VERIFICATION_USER_ID = "pref_pending_verification_user_id";
    private static final String PREF_PENDING_VERIFICATION_PHONE = "pref_pending_verification_phone";
    private static final String PREF_PENDING_VERIFICATION_WHATSAPP = "pref_pending_verification_whatsapp";
    private static final String PREF_PENDING_VERIFICATION_TELEGRAM = "pref_pending_verification_telegram";
    /**
     * Values placed in the pending notice slot. Screens receive them through consume or peek, and
     * shouldShowMembershipExpiredGate compares against the expired type.
     */
    public static final String ACCESS_NOTICE_TYPE_WELCOME_TRIAL = "welcome_trial";
    public static final String ACCESS_NOTICE_TYPE_MEMBERSHIP_EXPIRED = "membership_expired";

    // Flag to track if the app is in the background
    public static boolean isInBackground = true;

    /**
     * Stores the instance as soon as the framework constructs the Application, so getInstance
     * already works before onCreate runs.
     */
    public MyApplication() {
        mInstance = this;
    }

    /**
     * MultiDex.install must follow super.attachBaseContext and run before classes from secondary
     * dex files are loaded; on platforms with native multidex it does nothing.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Observe the app's lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        ImagePipeline.init(this);

        // Installs an inflation interceptor that gives inflated text views the bundled font
        // fonts/custom.otf by default, with per-view overrides read from the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/custom.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // The push SDK receives the context first, then the app id from string resources; the
        // opened handler below then routes every notification tap.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));

        // Set Notification Opened Handler
        OneSignal.setNotificationOpenedHandler(new ExampleNotificationOpenedHandler());

        mInstance = this;

    }


    /**
     * Static accessor for the single Application instance; it only reads the field, with the class
     * as its lock.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Saves the login flag. On logout it also wipes the stored identity, server plan flag,
     * verification state, pending verification, pending notice and expired gate, and turns the ad
     * switch back on. Remember-me values, the session string, trial grants, rewards and playback
     * entries are kept.
     */
    public void saveIsLogin(boolean IsLogin) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsLoggedIn", IsLogin);
        editor.apply();

        // The flag is written first because apply updates the in-memory preferences immediately.
        // saveUserPlanStatus(false) below therefore sees getIsLogin() as false and does not raise
        // the expired gate for a user who is signing out.
        if (!IsLogin){
            saveLogin("", "", "", "");
            saveUserPlanStatus(false);
            saveUserAdStatus(true);
            saveAccountVerificationState(false, false, "", false, false);
            clearPendingVerificationState();
            clearPendingAccessNotice();
            clearMembershipExpiredGate();
        }

    }

    /**
     * Defaults to false until saveIsLogin(true) runs on this install.
     */
    public boolean getIsLogin() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean("IsLoggedIn", false);
    }

    /**
     * Remember-me switch, kept separate from the login flag and left untouched by logout.
     */
    public void saveIsRemember(boolean IsLogin) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsLoggedRemember", IsLogin);
        editor.apply();
    }

    public boolean getIsRemember() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean("IsLoggedRemember", false);
    }

    /**
     * Stores the remember-me pair exactly as passed, without trimming; both getters return an
     * empty string until this runs.
     */
    public void saveRemember(String email, String password) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("remember_email", email);
        editor.putString("remember_password", password);
        editor.apply();
    }

    public String getRememberEmail() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("remember_email", "");
    }

    public String getRememberPassword() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("remember_password", "");
    }

    /**
     * Writes all four identity fields together, and logout calls it with empty strings. The user
     * id saved here is part of every playback and reward key, so changing it changes which stored
     * progress is visible.
     */
    public void saveLogin(String userID, String userName, String userEmail, String number) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", userID);
        editor.putString("user_name", userName);
        editor.putString("email", userEmail);
        editor.putString("phone", number);
        editor.apply();
    }

    /**
     * Empty string until saveLoginType has run; logout does not reset it.
     */
    public String getLoginType() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("login_type", "");
    }

    public void saveLoginType(String loginType) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("login_type", loginType);
        editor.apply();
    }

    /**
     * Used by the preference key builders, where an empty id becomes the segment unknown.
     */
    public String getUserId_2() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("user_id", "");
    }

    public String getUserName() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("user_name", "");
    }

    /**
     * The email returned here decides which welcome trial expiry isWelcomeTrialActive checks, so
     * changing accounts changes which trial counts.
     */
    public String getUserEmail() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("email", "");
    }

    public String getUserPhone() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("phone", "");
    }

    public void saveIsNotification(boolean IsNotification) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsNotification", IsNotification);
        editor.apply();
    }

    /**
     * Notifications count as enabled when the flag has never been saved.
     */
    public boolean getNotification() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean("IsNotification", true);
    }

    public void saveIsIntroduction(boolean IsIntroduction) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsIntroduction", IsIntroduction);
        editor.apply();
    }

    /**
     * False until the introduction flag has been saved as true.
     */
    public boolean getIsIntroduction() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean("IsIntroduction", false);
    }

    /**
     * Stored as given; logout leaves it in place.
     */
    public void saveUserSession(String session) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_session", session);
        editor.apply();
    }

    public String getUserSession() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString("user_session", "");
    }

    /**
     * Returns a device id that stays fixed for this preferences file: a saved value, a name-based
     * UUID from ANDROID_ID, or a random UUID.
     */
    public String getOrCreateDeviceId() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        // A saved id wins, so every later call returns the first generated value; it is trimmed
        // before the emptiness check.
        String storedDeviceId = preferences.getString(PREF_STABLE_DEVICE_ID, "").trim();
        if (!TextUtils.isEmpty(storedDeviceId)) {
            return storedDeviceId;
        }

        String androidId = "";
        // If the settings lookup throws, the exception is swallowed and the id stays empty, which
        // selects the random branch.
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }

        String generatedDeviceId;
        // An empty ID, or one equal to the single fixed value compared here, takes the random
        // branch. Otherwise nameUUIDFromBytes over packagename:androidid gives the same aid- id
        // every time the same pair is hashed.
        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equalsIgnoreCase(androidId)) {
            UUID uuid = UUID.nameUUIDFromBytes((getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            generatedDeviceId = "aid-" + uuid.toString();
        } else {
            generatedDeviceId = "rnd-" + UUID.randomUUID().toString();
        }

        // Saved so later calls return this value; a rnd- id therefore lasts only as long as this
        // preferences file.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_STABLE_DEVICE_ID, generatedDeviceId);
        editor.apply();
        return generatedDeviceId;
    }

    /**
     * Builds a readable device label from Build fields, treating null fields as blank.
     */
    public String getDeviceName() {
        String brand = Build.BRAND == null ? "" : Build.BRAND.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // Joins brand and model and collapses runs of whitespace. Brand A with model " X  1 "
        // becomes A X 1, and if both are blank the label is Android Device.
        String fullName = (brand + " " + model).trim().replaceAll("\\s+", " ");
        return TextUtils.isEmpty(fullName) ? "Android Device" : fullName;
    }

    /**
     * Boolean that getDeviceLimitReached returns, false when never saved.
     */
    public void saveDeviceLimit(boolean IsDeviceLimit) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsDeviceLimit", IsDeviceLimit);
        editor.apply();
    }

    public boolean getDeviceLimitReached() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean("IsDeviceLimit", false);
    }

    /**
     * Saves the server plan flag. It clears the expired state when a plan arrives and raises it
     * when an active plan is lost.
     */
    public void saveUserPlanStatus(boolean isActive) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        // The previous value must be read before the write, because the gate is raised only on a
        // change from true to false.
        boolean previousPlanStatus = preferences.getBoolean(PREF_USER_SERVER_PLAN_ACTIVE, false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_USER_SERVER_PLAN_ACTIVE, isActive);
        editor.apply();

        // Gaining a plan removes any expired gate and any pending notice, including a pending
        // welcome trial notice.
        if (isActive) {
            clearMembershipExpiredGate();
            clearPendingAccessNotice();
        }

        // Raised only for a logged-in user whose plan just changed from active to inactive while
        // no trial is running, so repeated false reports do not raise it again.
        // isWelcomeTrialActive here can itself clear an expired trial and raise the gate.
        if (getIsLogin() && previousPlanStatus && !isActive && !isWelcomeTrialActive()) {
            markMembershipExpiredGate();
            markPendingAccessNotice(ACCESS_NOTICE_TYPE_MEMBERSHIP_EXPIRED);
        }
    }

    /**
     * True for a server plan or a running trial. When the server flag is false the trial check
     * runs, and it may delete an expired trial and raise the expired gate along the way.
     */
    public boolean hasActivePlan() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_USER_SERVER_PLAN_ACTIVE, false) || isWelcomeTrialActive();
    }

    /**
     * The server flag alone, with no trial check and no side effects.
     */
    public boolean hasServerPlan() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_USER_SERVER_PLAN_ACTIVE, false);
    }

    public void saveUserAdStatus(boolean isAdEnabled) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_USER_AD_STATUS, isAdEnabled);
        editor.apply();
    }

    /**
     * Ads are on for the user when the flag has never been saved.
     */
    public boolean isUserAdEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_USER_AD_STATUS, true);
    }

    /**
     * Trims each channel and stores null as empty. These values are the fallbacks for the purchase
     * redirect getters.
     */
    public void saveSupportChannels(String whatsapp, String telegram, String website) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SUPPORT_WHATSAPP, safeValue(whatsapp));
        editor.putString(PREF_SUPPORT_TELEGRAM, safeValue(telegram));
        editor.putString(PREF_SUPPORT_WEBSITE, safeValue(website));
        editor.apply();
    }

    public String getSupportWhatsapp() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_SUPPORT_WHATSAPP, "");
    }

    public String getSupportTelegram() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_SUPPORT_TELEGRAM, "");
    }

    public String getSupportWebsite() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_SUPPORT_WEBSITE, "");
    }

    /**
     * All four values are written every time. A null type is stored as empty, and
     * getPurchaseRedirectType then returns empty rather than internal, because its default applies
     * only to a key that was never saved.
     */
    public void savePurchaseRedirect(String type, String whatsapp, String telegram, String customUrl) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PURCHASE_REDIRECT_TYPE, safeValue(type));
        editor.putString(PREF_PURCHASE_REDIRECT_WHATSAPP, safeValue(whatsapp));
        editor.putString(PREF_PURCHASE_REDIRECT_TELEGRAM, safeValue(telegram));
        editor.putString(PREF_PURCHASE_REDIRECT_CUSTOM_URL, safeValue(customUrl));
        editor.apply();
    }

    public String getPurchaseRedirectType() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_PURCHASE_REDIRECT_TYPE, "internal");
    }

    /**
     * This getter and the two below fall back to the matching support channel when no redirect
     * target was saved.
     */
    public String getPurchaseRedirectWhatsapp() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        String redirectValue = preferences.getString(PREF_PURCHASE_REDIRECT_WHATSAPP, "");
        return TextUtils.isEmpty(redirectValue) ? getSupportWhatsapp() : redirectValue;
    }

    public String getPurchaseRedirectTelegram() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        String redirectValue = preferences.getString(PREF_PURCHASE_REDIRECT_TELEGRAM, "");
        return TextUtils.isEmpty(redirectValue) ? getSupportTelegram() : redirectValue;
    }

    public String getPurchaseRedirectCustomUrl() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        String redirectValue = preferences.getString(PREF_PURCHASE_REDIRECT_CUSTOM_URL, "");
        return TextUtils.isEmpty(redirectValue) ? getSupportWebsite() : redirectValue;
    }

    /**
     * Texts are trimmed, and blank ones are later replaced by their string resource defaults. The
     * cooldown is floored at one hour before saving, so 0 or -5 is stored as 1.
     */
    public void savePlanPromoConfig(
            boolean enabled,
            String badge,
            String title,
            String message,
            String actionText,
            String dismissText,
            int cooldownHours
    ) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PLAN_PROMO_ENABLED, enabled);
        editor.putString(PREF_PLAN_PROMO_BADGE, safeValue(badge));
        editor.putString(PREF_PLAN_PROMO_TITLE, safeValue(title));
        editor.putString(PREF_PLAN_PROMO_MESSAGE, safeValue(message));
        editor.putString(PREF_PLAN_PROMO_ACTION, safeValue(actionText));
        editor.putString(PREF_PLAN_PROMO_DISMISS, safeValue(dismissText));
        editor.putInt(PREF_PLAN_PROMO_COOLDOWN_HOURS, Math.max(1, cooldownHours));
        editor.apply();
    }

    /**
     * The promo is on by default until a config with enabled false is saved.
     */
    public boolean isPlanPromoEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_PLAN_PROMO_ENABLED, true);
    }

    public String getPlanPromoBadge() {
        return getStoredStringOrDefault(PREF_PLAN_PROMO_BADGE, R.string.plan_promo_badge_default);
    }

    public String getPlanPromoTitle() {
        return getStoredStringOrDefault(PREF_PLAN_PROMO_TITLE, R.string.plan_promo_title_default);
    }

    public String getPlanPromoMessage() {
        return getStoredStringOrDefault(PREF_PLAN_PROMO_MESSAGE, R.string.plan_promo_message_default);
    }

    public String getPlanPromoActionText() {
        return getStoredStringOrDefault(PREF_PLAN_PROMO_ACTION, R.string.plan_promo_action_default);
    }

    public String getPlanPromoDismissText() {
        return getStoredStringOrDefault(PREF_PLAN_PROMO_DISMISS, R.string.plan_promo_dismiss_default);
    }

    /**
     * 24 hours when never saved, and never below 1.
     */
    public int getPlanPromoCooldownHours() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return Math.max(1, preferences.getInt(PREF_PLAN_PROMO_COOLDOWN_HOURS, 24));
    }

    /**
     * Shows the promo when it is enabled, no plan or trial is active, no platform reward is
     * running, and either it was never shown or the cooldown has passed since
     * markPlanPromoPopupShown.
     */
    public boolean shouldShowPlanPromoPopup() {
        if (!isPlanPromoEnabled()) {
            return false;
        }

        // Both checks can delete expired trial or reward entries while answering.
        if (hasActivePlan() || isPlatformRewardUnlocked()) {
            return false;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long lastShownAt = preferences.getLong(PREF_PLAN_PROMO_LAST_SHOWN_AT, 0L);
        // A missing timestamp reads as 0, so the first call after install returns true.
        if (lastShownAt <= 0) {
            return true;
        }

        // The 60L factor makes the product a long. With the default 24 hours the cooldown is
        // 86,400,000 ms, so a popup shown 23 hours ago stays hidden.
        long cooldownMillis = getPlanPromoCooldownHours() * 60L * 60L * 1000L;
        return System.currentTimeMillis() - lastShownAt >= cooldownMillis;
    }

    /**
     * Until callers record the display time here, shouldShowPlanPromoPopup keeps returning true.
     */
    public void markPlanPromoPopupShown() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_PLAN_PROMO_LAST_SHOWN_AT, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Stores the login-flow texts trimmed and floors the reset cooldown at 15 seconds, so 5 is
     * saved as 15. Blank texts fall back to string resources when read, except the background
     * image, which has no default.
     */
    public void saveAuthUiConfig(
            String backgroundImage,
            String signInTitle,
            String signInSubtitle,
            String forgotPasswordTitle,
            String forgotPasswordSubtitle,
            String resetTargetTemplate,
            String accountVerificationTitle,
            String accountVerificationSubtitle,
            String resetVerificationTitle,
            String resetVerificationSubtitle,
            String dashboardTitle,
            String dashboardSubtitle,
            int passwordResetCooldownSeconds
    ) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_AUTH_BACKGROUND_IMAGE, safeValue(backgroundImage));
        editor.putString(PREF_AUTH_SIGN_IN_TITLE, safeValue(signInTitle));
        editor.putString(PREF_AUTH_SIGN_IN_SUBTITLE, safeValue(signInSubtitle));
        editor.putString(PREF_AUTH_FORGOT_PASSWORD_TITLE, safeValue(forgotPasswordTitle));
        editor.putString(PREF_AUTH_FORGOT_PASSWORD_SUBTITLE, safeValue(forgotPasswordSubtitle));
        editor.putString(PREF_AUTH_RESET_TARGET_TEMPLATE, safeValue(resetTargetTemplate));
        editor.putString(PREF_AUTH_ACCOUNT_VERIFICATION_TITLE, safeValue(accountVerificationTitle));
        editor.putString(PREF_AUTH_ACCOUNT_VERIFICATION_SUBTITLE, safeValue(accountVerificationSubtitle));
        editor.putString(PREF_AUTH_RESET_VERIFICATION_TITLE, safeValue(resetVerificationTitle));
        editor.putString(PREF_AUTH_RESET_VERIFICATION_SUBTITLE, safeValue(resetVerificationSubtitle));
        editor.putString(PREF_AUTH_DASHBOARD_TITLE, safeValue(dashboardTitle));
        editor.putString(PREF_AUTH_DASHBOARD_SUBTITLE, safeValue(dashboardSubtitle));
        editor.putInt(PREF_AUTH_PASSWORD_RESET_COOLDOWN_SECONDS, Math.max(15, passwordResetCooldownSeconds));
        editor.apply();
    }

    /**
     * Returns an empty string when no image is configured; no resource is substituted.
     */
    public String getAuthBackgroundImage() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_AUTH_BACKGROUND_IMAGE, "");
    }

    public String getAuthSignInTitle() {
        return getStoredStringOrDefault(PREF_AUTH_SIGN_IN_TITLE, R.string.welcome_back);
    }

    public String getAuthSignInSubtitle() {
        return getStoredStringOrDefault(PREF_AUTH_SIGN_IN_SUBTITLE, R.string.welcome_streaming_subtitle);
    }

    public String getAuthForgotPasswordTitle() {
        return getStoredStringOrDefault(PREF_AUTH_FORGOT_PASSWORD_TITLE, R.string.password_recovery_title);
    }

    public String getAuthForgotPasswordSubtitle() {
        return getStoredStringOrDefault(PREF_AUTH_FORGOT_PASSWORD_SUBTITLE, R.string.password_recovery_email_subtitle);
    }

    /**
     * The contact replaces :phone, and :channel and :email become empty text. With contact 123,
     * Code sent to :phone via :channel gives Code sent to 123 via .
     */
    public String getAuthResetTargetMessage(String contact) {
        String template = getStoredStringOrDefault(PREF_AUTH_RESET_TARGET_TEMPLATE, R.string.password_recovery_target_default);
        return formatAuthTemplate(template, contact, "", "");
    }

    public String getAuthAccountVerificationTitle() {
        return getStoredStringOrDefault(PREF_AUTH_ACCOUNT_VERIFICATION_TITLE, R.string.verification_title);
    }

    public String getAuthAccountVerificationSubtitle() {
        return getStoredStringOrDefault(PREF_AUTH_ACCOUNT_VERIFICATION_SUBTITLE, R.string.verification_subtitle);
    }

    public String getAuthResetVerificationTitle() {
        return getStoredStringOrDefault(PREF_AUTH_RESET_VERIFICATION_TITLE, R.string.password_recovery_code_title);
    }

    /**
     * Only :phone is filled, with the given phone; the other two placeholders are removed.
     */
    public String getAuthResetVerificationSubtitle(String phone) {
        String template = getStoredStringOrDefault(PREF_AUTH_RESET_VERIFICATION_SUBTITLE, R.string.password_recovery_code_subtitle_default);
        return formatAuthTemplate(template, phone, "", "");
    }

    public String getAuthDashboardTitle() {
        return getStoredStringOrDefault(PREF_AUTH_DASHBOARD_TITLE, R.string.profile_dashboard_title);
    }

    public String getAuthDashboardSubtitle() {
        return getStoredStringOrDefault(PREF_AUTH_DASHBOARD_SUBTITLE, R.string.profile_dashboard_subtitle);
    }

    /**
     * 60 seconds when never saved, and never below 15.
     */
    public int getPasswordResetCooldownSeconds() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return Math.max(15, preferences.getInt(PREF_AUTH_PASSWORD_RESET_COOLDOWN_SECONDS, 60));
    }

    /**
     * Null becomes an empty string and other values are trimmed, so blank server values read back
     * as empty and the getters use their defaults.
     */
    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * An empty stored value, including one saved blank through safeValue, yields the string
     * resource, so a server text made only of spaces shows the bundled default.
     */
    private String getStoredStringOrDefault(String key, int fallbackResId) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        String storedValue = preferences.getString(key, "");
        return TextUtils.isEmpty(storedValue) ? getString(fallbackResId) : storedValue;
    }

    /**
     * Replaces :phone, :channel and :email, in that order, in the trimmed template. If nothing is
     * left, for example template :phone with an empty phone, the original template is returned,
     * placeholders included.
     */
    private String formatAuthTemplate(String template, String primaryValue, String secondaryValue, String tertiaryValue) {
        String safeTemplate = safeValue(template);
        safeTemplate = safeTemplate.replace(":phone", safeValue(primaryValue));
        safeTemplate = safeTemplate.replace(":channel", safeValue(secondaryValue));
        safeTemplate = safeTemplate.replace(":email", safeValue(tertiaryValue));
        return TextUtils.isEmpty(safeTemplate) ? template : safeTemplate;
    }

    /**
     * Records which normalized email may receive a trial at its next activation check; a later
     * call replaces it.
     */
    public void markPendingSignupTrial(String email) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PENDING_SIGNUP_TRIAL_EMAIL, normalizeEmail(email));
        editor.apply();
    }

    /**
     * Public entry point that removes only the pending trial email.
     */
    public void clearPendingSignupTrialState() {
        clearPendingSignupTrialEmail();
    }

    /**
     * Grants the welcome trial once per normalized email. It returns false for an empty email,
     * trial switched off in settings, an email that is not the pending one, or an email already
     * granted. The switched-off and already-granted cases also drop the pending email.
     */
    public boolean activateWelcomeTrialIfEligible(String email) {
        String normalizedEmail = normalizeEmail(email);
        if (TextUtils.isEmpty(normalizedEmail)) {
            return false;
        }

        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings != null && !playerSettings.isWelcomeTrialEnabled()) {
            clearPendingSignupTrialEmail();
            return false;
        }

        String pendingEmail = getPendingSignupTrialEmail();
        // Both sides are normalized, so mixed-case login input matches the lowercase pending
        // value.
        if (!normalizedEmail.equals(pendingEmail)) {
            return false;
        }

        if (hasWelcomeTrialBeenGranted(normalizedEmail)) {
            clearPendingSignupTrialEmail();
            return false;
        }

        // Expiry is now plus hours times 3,600,000 ms; with the default 4 hours it lies 14,400,000
        // ms ahead.
        int hours = Math.max(1, getWelcomeTrialHours());
        long expiryAt = System.currentTimeMillis() + hours * 60L * 60L * 1000L;
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The granted flag, the expiry and removal of the pending email share one editor and are
        // applied together.
        editor.putBoolean(buildWelcomeTrialGrantedKey(normalizedEmail), true);
        editor.putLong(buildWelcomeTrialExpiryKey(normalizedEmail), expiryAt);
        editor.remove(PREF_PENDING_SIGNUP_TRIAL_EMAIL);
        editor.apply();
        // A new trial lifts any expired gate and queues the welcome notice, replacing any pending
        // notice.
        clearMembershipExpiredGate();
        markPendingAccessNotice(MyApplication.ACCESS_NOTICE_TYPE_WELCOME_TRIAL);
        return true;
    }

    /**
     * Checks the expiry saved under the currently stored user email and returns false when there
     * is none.
     */
    public boolean isWelcomeTrialActive() {
        String currentEmail = normalizeEmail(getUserEmail());
        if (TextUtils.isEmpty(currentEmail)) {
            return false;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long expiryAt = preferences.getLong(buildWelcomeTrialExpiryKey(currentEmail), 0L);
        // A missing expiry, or one already deleted, reads as not active with no side effects.
        if (expiryAt <= 0) {
            return false;
        }

        // The first check at or after expiry deletes the expiry and, for a logged-in user without
        // a server plan, raises the gate and notice. Later checks take the branch above and return
        // false quietly, so this happens once per trial.
        if (System.currentTimeMillis() >= expiryAt) {
            clearExpiredWelcomeTrial(currentEmail);
            if (getIsLogin() && !hasServerPlan()) {
                markMembershipExpiredGate();
                markPendingAccessNotice(ACCESS_NOTICE_TYPE_MEMBERSHIP_EXPIRED);
            }
            return false;
        }

        return true;
    }

    /**
     * Uses 4 hours when no settings object is available, and never less than 1.
     */
    public int getWelcomeTrialHours() {
        PlayerSettings playerSettings = getPlayerSettings();
        int configuredHours = playerSettings == null ? 4 : playerSettings.getWelcomeTrialHours();
        return Math.max(1, configuredHours);
    }

    public String getWelcomeTrialTitle() {
        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings != null && !TextUtils.isEmpty(playerSettings.getWelcomeTrialTitle())) {
            return playerSettings.getWelcomeTrialTitle();
        }
        return getString(R.string.welcome_trial_title_default);
    }

    /**
     * Takes the configured template, or the string resource when blank, and fills in the trial
     * hours.
     */
    public String getWelcomeTrialMessage() {
        PlayerSettings playerSettings = getPlayerSettings();
        String template = playerSettings == null ? "" : playerSettings.getWelcomeTrialMessageTemplate();
        if (TextUtils.isEmpty(template)) {
            template = getString(R.string.welcome_trial_message_default);
        }
        return formatHoursTemplate(template, getWelcomeTrialHours());
    }

    public String getWelcomeTrialButtonText() {
        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings != null && !TextUtils.isEmpty(playerSettings.getWelcomeTrialButtonText())) {
            return playerSettings.getWelcomeTrialButtonText();
        }
        return getString(R.string.welcome_trial_button_default);
    }

    public String getMembershipExpiredTitle() {
        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings != null && !TextUtils.isEmpty(playerSettings.getMembershipExpiredTitle())) {
            return playerSettings.getMembershipExpiredTitle();
        }
        return getString(R.string.membership_expired_title_default);
    }

    /**
     * The expired message is also filled with the welcome trial hours.
     */
    public String getMembershipExpiredMessage() {
        PlayerSettings playerSettings = getPlayerSettings();
        String template = playerSettings == null ? "" : playerSettings.getMembershipExpiredMessageTemplate();
        if (TextUtils.isEmpty(template)) {
            template = getString(R.string.membership_expired_message_default);
        }
        return formatHoursTemplate(template, getWelcomeTrialHours());
    }

    public String getMembershipExpiredButtonText() {
        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings != null && !TextUtils.isEmpty(playerSettings.getMembershipExpiredButtonText())) {
            return playerSettings.getMembershipExpiredButtonText();
        }
        return getString(R.string.membership_expired_button_default);
    }

    /**
     * Empty types are ignored, so this method never erases an existing notice.
     */
    public void markPendingAccessNotice(String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PENDING_ACCESS_NOTICE_TYPE, type);
        editor.apply();
    }

    /**
     * Reads and removes: the first caller gets the type, and later callers get an empty string
     * until another notice is marked.
     */
    public String consumePendingAccessNoticeType() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        String noticeType = preferences.getString(PREF_PENDING_ACCESS_NOTICE_TYPE, "");
        if (!TextUtils.isEmpty(noticeType)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PREF_PENDING_ACCESS_NOTICE_TYPE);
            editor.apply();
        }
        return noticeType;
    }

    /**
     * Reads without removing, for checks that must not use up the notice.
     */
    public String peekPendingAccessNoticeType() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_PENDING_ACCESS_NOTICE_TYPE, "");
    }

    public void clearPendingAccessNotice() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_PENDING_ACCESS_NOTICE_TYPE);
        editor.apply();
    }

    public void markMembershipExpiredGate() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_MEMBERSHIP_EXPIRED_GATE, true);
        editor.apply();
    }

    public void clearMembershipExpiredGate() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_MEMBERSHIP_EXPIRED_GATE);
        editor.apply();
    }

    /**
     * Triggered by the gate flag or by a pending membership_expired notice. If the user is logged
     * out, has a plan or trial, or holds a platform reward, only the gate flag is cleared and
     * false returned; a pending notice stays.
     */
    public boolean shouldShowMembershipExpiredGate() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        boolean flaggedGate = preferences.getBoolean(PREF_MEMBERSHIP_EXPIRED_GATE, false);
        boolean pendingExpiredNotice = ACCESS_NOTICE_TYPE_MEMBERSHIP_EXPIRED.equals(peekPendingAccessNoticeType());
        if (!(flaggedGate || pendingExpiredNotice)) {
            return false;
        }

        if (!getIsLogin() || hasActivePlan() || isPlatformRewardUnlocked()) {
            clearMembershipExpiredGate();
            return false;
        }

        return true;
    }

    /**
     * A null or empty string is stored as an empty JSON array, so readers always find array text
     * under the key.
     */
    public void saveCatalogSubmenuConfig(String section, String json) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getCatalogSubmenuPref(section), TextUtils.isEmpty(json) ? "[]" : json);
        editor.apply();
    }

    /**
     * The stored text is parsed as one section; an unknown section name, including null, reads the
     * home key.
     */
    public ArrayList<CatalogSubmenuItem> getCatalogSubmenuItems(String section) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return CatalogSubmenuParser.parseSection(preferences.getString(getCatalogSubmenuPref(section), "[]"));
    }

    public String getCatalogSubmenuRaw(String section) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(getCatalogSubmenuPref(section), "[]");
    }

    /**
     * Stored trimmed; empty when never saved.
     */
    public void saveMovieTop10Source(String source) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_MOVIES_TOP10_SOURCE, safeValue(source));
        editor.apply();
    }

    public String getMovieTop10Source() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_MOVIES_TOP10_SOURCE, "");
    }

    /**
     * Parses the stored JSON array, trims entries, and drops empty entries and exact duplicates
     * while keeping order. Text that fails to parse gives an empty list.
     */
    public ArrayList<String> getRecentSearches() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        ArrayList<String> items = new ArrayList<>();
        String raw = preferences.getString(PREF_SEARCH_HISTORY, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "").trim();
                if (!TextUtils.isEmpty(value) && !items.contains(value)) {
                    items.add(value);
                }
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Moves the query to the front: earlier entries equal to it ignoring case are removed, then
     * the list is cut to 8. With history [Batman, avatar], saving Avatar gives [Avatar, Batman].
     */
    public void saveRecentSearch(String query) {
        String trimmedQuery = query == null ? "" : query.trim();
        if (TextUtils.isEmpty(trimmedQuery)) {
            return;
        }

        ArrayList<String> items = getRecentSearches();
        // Walking backwards keeps the remaining indices valid while entries are removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (trimmedQuery.equalsIgnoreCase(items.get(i))) {
                items.remove(i);
            }
        }

        items.add(0, trimmedQuery);
        while (items.size() > 8) {
            items.remove(items.size() - 1);
        }

        persistRecentSearches(items);
    }

    public void clearRecentSearches() {
        persistRecentSearches(new ArrayList<>());
    }

    /**
     * A null list writes an empty array, and empty strings are skipped.
     */
    private void persistRecentSearches(ArrayList<String> items) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        JSONArray array = new JSONArray();
        if (items != null) {
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    array.put(item);
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SEARCH_HISTORY, array.toString());
        editor.apply();
    }

    /**
     * This saver and the three below it store a cached screen payload as given, with null or empty
     * stored as empty; each getter returns empty when nothing is cached.
     */
    public void saveHomePayload(String payload) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_HOME_PAYLOAD, TextUtils.isEmpty(payload) ? "" : payload);
        editor.apply();
    }

    public String getHomePayload() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_HOME_PAYLOAD, "");
    }

    public void saveMoviesPayload(String payload) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_MOVIES_PAYLOAD, TextUtils.isEmpty(payload) ? "" : payload);
        editor.apply();
    }

    public String getMoviesPayload() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_MOVIES_PAYLOAD, "");
    }

    public void saveShowsPayload(String payload) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SHOWS_PAYLOAD, TextUtils.isEmpty(payload) ? "" : payload);
        editor.apply();
    }

    public String getShowsPayload() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_SHOWS_PAYLOAD, "");
    }

    public void saveGenresPayload(String payload) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_GENRES_PAYLOAD, TextUtils.isEmpty(payload) ? "" : payload);
        editor.apply();
    }

    public String getGenresPayload() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_GENRES_PAYLOAD, "");
    }

    private String getPendingSignupTrialEmail() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_PENDING_SIGNUP_TRIAL_EMAIL, "");
    }

    private void clearPendingSignupTrialEmail() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_PENDING_SIGNUP_TRIAL_EMAIL);
        editor.apply();
    }

    /**
     * True once any trial was granted to this email on this preferences file, whether or not it
     * has expired.
     */
    private boolean hasWelcomeTrialBeenGranted(String normalizedEmail) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(buildWelcomeTrialGrantedKey(normalizedEmail), false);
    }

    /**
     * Deletes only the expiry; the granted flag stays and blocks a second trial.
     */
    private void clearExpiredWelcomeTrial(String normalizedEmail) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildWelcomeTrialExpiryKey(normalizedEmail));
        editor.apply();
    }

    private String buildWelcomeTrialGrantedKey(String normalizedEmail) {
        return PREF_WELCOME_TRIAL_GRANTED_PREFIX + normalizedEmail;
    }

    private String buildWelcomeTrialExpiryKey(String normalizedEmail) {
        return PREF_WELCOME_TRIAL_EXPIRY_PREFIX + normalizedEmail;
    }

    /**
     * Trims and lowercases with the default locale. Null or empty becomes empty, which the trial
     * methods treat as no user.
     */
    private String normalizeEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return "";
        }
        return email.trim().toLowerCase();
    }

    /**
     * Replaces {hours}, %hours% and %1$s with the number: for 4, Enjoy {hours} hours becomes Enjoy
     * 4 hours. A null template gives an empty string.
     */
    private String formatHoursTemplate(String template, int hours) {
        String source = template == null ? "" : template;
        source = source.replace("{hours}", String.valueOf(hours));
        source = source.replace("%hours%", String.valueOf(hours));
        source = source.replace("%1$s", String.valueOf(hours));
        return source;
    }

    /**
     * Returns the default when the object, the key or the entry is missing; otherwise the value
     * parser below decides.
     */
    public static boolean parseServerBoolean(JSONObject source, String key, boolean defaultValue) {
        if (source == null || TextUtils.isEmpty(key) || !source.has(key)) {
            return defaultValue;
        }

        return parseServerBoolean(source.opt(key), defaultValue);
    }

    /**
     * Turns a loose JSON value into a boolean, falling back to the default for null, JSON null,
     * blank or unrecognized text.
     */
    public static boolean parseServerBoolean(Object rawValue, boolean defaultValue) {
        if (rawValue == null || rawValue == JSONObject.NULL) {
            return defaultValue;
        }

        if (rawValue instanceof Boolean) {
            return (Boolean) rawValue;
        }

        // Numbers are truncated to int first, so 0.5 reads false and 2 reads true.
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue() != 0;
        }

        // Strings are trimmed and lowercased with a fixed locale, so " Yes" becomes yes and
        // returns true. The text 2 matches neither list and returns the default.
        String normalized = String.valueOf(rawValue).trim().toLowerCase(Locale.US);
        if (TextUtils.isEmpty(normalized)) {
            return defaultValue;
        }

        if ("1".equals(normalized)
                || "true".equals(normalized)
                || "yes".equals(normalized)
                || "on".equals(normalized)
                || "active".equals(normalized)
                || "enabled".equals(normalized)) {
            return true;
        }

        if ("0".equals(normalized)
                || "false".equals(normalized)
                || "no".equals(normalized)
                || "off".equals(normalized)
                || "inactive".equals(normalized)
                || "disabled".equals(normalized)) {
            return false;
        }

        return defaultValue;
    }

    /**
     * Maps movies, shows and sports to their own keys by exact, case-sensitive match; anything
     * else uses the home key.
     */
    private String getCatalogSubmenuPref(String section) {
        if ("movies".equals(section)) {
            return PREF_CATALOG_MOVIES_SUBMENUS;
        }
        if ("shows".equals(section)) {
            return PREF_CATALOG_SHOWS_SUBMENUS;
        }
        if ("sports".equals(section)) {
            return PREF_CATALOG_SPORTS_SUBMENUS;
        }
        return PREF_CATALOG_HOME_SUBMENUS;
    }

    /**
     * Ads show unless the user switch is off. When the switch is on, an empty global flag means
     * show; otherwise only 1, true, on or yes (case ignored) enable ads, so 0 or an unknown word
     * hides them.
     */
    public boolean shouldShowAds() {
        // Ads turned off for this user take precedence over the global setting
        if (!isUserAdEnabled()) {
            return false;
        }

        PlayerSettings playerSettings = getPlayerSettings();
        if (playerSettings == null || TextUtils.isEmpty(playerSettings.getAdOnOff())) {
            return true;
        }

        String flag = playerSettings.getAdOnOff().trim();
        return "1".equals(flag) ||
                "true".equalsIgnoreCase(flag) ||
                "on".equalsIgnoreCase(flag) ||
                "yes".equalsIgnoreCase(flag);
    }

    /**
     * Requires no active plan or trial, the reward switch on in settings, and a positive ad count
     * and hour count. hasActivePlan may delete an expired trial first.
     */
    public boolean isRewardUnlockEnabled() {
        // Users with an active plan don't need reward unlocks
        if (hasActivePlan()) {
            return false;
        }

        PlayerSettings playerSettings = getPlayerSettings();
        return playerSettings != null
                && playerSettings.isRewardUnlockEnabled()
                && playerSettings.getRewardUnlockAdsCount() > 0
                && playerSettings.getRewardUnlockHours() > 0;
    }

    /**
     * Ad count and hours are floored at 1 and default to 1 when no settings object is available.
     */
    public int getRewardUnlockRequiredAds() {
        PlayerSettings playerSettings = getPlayerSettings();
        return Math.max(1, playerSettings == null ? 1 : playerSettings.getRewardUnlockAdsCount());
    }

    public int getRewardUnlockHours() {
        PlayerSettings playerSettings = getPlayerSettings();
        return Math.max(1, playerSettings == null ? 1 : playerSettings.getRewardUnlockHours());
    }

    /**
     * Null is ignored and the earlier settings stay. Otherwise every field is overwritten, so a
     * field left unset in the new object replaces the stored value with what its getter returns.
     */
    public void savePlayerSettings(PlayerSettings playerSettings) {
        if (playerSettings == null) {
            return;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_PLAYER_DEFAULT_ADS, playerSettings.getPlayerDefaultAds());
            editor.putString(PREF_VAST_TYPE, playerSettings.getVastType());
            editor.putString(PREF_VAST_URL, playerSettings.getVastUrl());
            editor.putString(PREF_AD_ON_OFF, playerSettings.getAdOnOff());
            editor.putString(PREF_AD_URL, playerSettings.getAdUrl());
            editor.putString(PREF_AD_VIDEO_TYPE, playerSettings.getAdVideoType());
            editor.putString(PREF_AD_VIDEO_URL, playerSettings.getAdVideoUrl());
            editor.putString(PREF_REWARD_UNLOCK_ON_OFF, playerSettings.getRewardUnlockOnOff());
            editor.putInt(PREF_REWARD_UNLOCK_ADS_COUNT, playerSettings.getRewardUnlockAdsCount());
            editor.putInt(PREF_REWARD_UNLOCK_HOURS, playerSettings.getRewardUnlockHours());
            editor.putString(PREF_REWARD_PANEL_TITLE, playerSettings.getRewardPanelTitle());
            editor.putString(PREF_REWARD_PANEL_SUBTITLE, playerSettings.getRewardPanelSubtitle());
            editor.putString(PREF_REWARD_BENEFITS_TEXT, playerSettings.getRewardBenefitsText());
            editor.putString(PREF_REWARD_OR_TEXT, playerSettings.getRewardOrText());
            editor.putString(PREF_REWARD_CONTENT_TITLE, playerSettings.getRewardContentTitle());
            editor.putString(PREF_REWARD_CONTENT_DESCRIPTION, playerSettings.getRewardContentDescriptionTemplate());
            editor.putString(PREF_REWARD_PLATFORM_TITLE, playerSettings.getRewardPlatformTitle());
            editor.putString(PREF_REWARD_PLATFORM_DESCRIPTION, playerSettings.getRewardPlatformDescriptionTemplate());
            editor.putString(PREF_REWARD_WATCH_BUTTON_TEXT, playerSettings.getRewardWatchButtonText());
            editor.putString(PREF_REWARD_WATCH_PLATFORM_BUTTON_TEXT, playerSettings.getRewardWatchPlatformButtonText());
            editor.putString(PREF_REWARD_CLOSE_BUTTON_TEXT, playerSettings.getRewardCloseButtonText());
            editor.putString(PREF_REWARD_SUCCESS_TITLE, playerSettings.getRewardSuccessTitle());
            editor.putString(PREF_REWARD_SUCCESS_MESSAGE, playerSettings.getRewardSuccessMessageTemplate());
            editor.putString(PREF_REWARD_SUCCESS_PLATFORM_TITLE, playerSettings.getRewardSuccessPlatformTitle());
            editor.putString(PREF_REWARD_SUCCESS_PLATFORM_MESSAGE, playerSettings.getRewardSuccessPlatformMessageTemplate());
            editor.putString(PREF_WELCOME_TRIAL_ON_OFF, playerSettings.getWelcomeTrialOnOff());
            editor.putInt(PREF_WELCOME_TRIAL_HOURS, playerSettings.getWelcomeTrialHours());
            editor.putString(PREF_WELCOME_TRIAL_TITLE, playerSettings.getWelcomeTrialTitle());
            editor.putString(PREF_WELCOME_TRIAL_MESSAGE, playerSettings.getWelcomeTrialMessageTemplate());
            editor.putString(PREF_WELCOME_TRIAL_BUTTON, playerSettings.getWelcomeTrialButtonText());
            editor.putString(PREF_MEMBERSHIP_EXPIRED_TITLE, playerSettings.getMembershipExpiredTitle());
            editor.putString(PREF_MEMBERSHIP_EXPIRED_MESSAGE, playerSettings.getMembershipExpiredMessageTemplate());
            editor.putString(PREF_MEMBERSHIP_EXPIRED_BUTTON, playerSettings.getMembershipExpiredButtonText());
            editor.putString(PREF_FEATURE_AUTO_NEXT_EPISODE_APP, playerSettings.getAutoNextEpisodeApp());
            editor.putString(PREF_FEATURE_RESUME_PLAYBACK_APP, playerSettings.getResumePlaybackApp());
            editor.apply();
        }

    /**
     * Builds a new object from preferences on every call. Defaults are empty strings, 1 reward ad,
     * 1 reward hour, 4 trial hours, and true for auto-next and resume.
     */
    public PlayerSettings getPlayerSettings() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        PlayerSettings playerSettings = new PlayerSettings();
        playerSettings.setPlayerDefaultAds(preferences.getString(PREF_PLAYER_DEFAULT_ADS, ""));
        playerSettings.setVastType(preferences.getString(PREF_VAST_TYPE, ""));
        playerSettings.setVastUrl(preferences.getString(PREF_VAST_URL, ""));
        playerSettings.setAdOnOff(preferences.getString(PREF_AD_ON_OFF, ""));
        playerSettings.setAdUrl(preferences.getString(PREF_AD_URL, ""));
        playerSettings.setAdVideoType(preferences.getString(PREF_AD_VIDEO_TYPE, ""));
        playerSettings.setAdVideoUrl(preferences.getString(PREF_AD_VIDEO_URL, ""));
        playerSettings.setRewardUnlockOnOff(preferences.getString(PREF_REWARD_UNLOCK_ON_OFF, ""));
        playerSettings.setRewardUnlockAdsCount(preferences.getInt(PREF_REWARD_UNLOCK_ADS_COUNT, 1));
        playerSettings.setRewardUnlockHours(preferences.getInt(PREF_REWARD_UNLOCK_HOURS, 1));
        playerSettings.setRewardPanelTitle(preferences.getString(PREF_REWARD_PANEL_TITLE, ""));
        playerSettings.setRewardPanelSubtitle(preferences.getString(PREF_REWARD_PANEL_SUBTITLE, ""));
        playerSettings.setRewardBenefitsText(preferences.getString(PREF_REWARD_BENEFITS_TEXT, ""));
        playerSettings.setRewardOrText(preferences.getString(PREF_REWARD_OR_TEXT, ""));
        playerSettings.setRewardContentTitle(preferences.getString(PREF_REWARD_CONTENT_TITLE, ""));
        playerSettings.setRewardContentDescriptionTemplate(preferences.getString(PREF_REWARD_CONTENT_DESCRIPTION, ""));
        playerSettings.setRewardPlatformTitle(preferences.getString(PREF_REWARD_PLATFORM_TITLE, ""));
        playerSettings.setRewardPlatformDescriptionTemplate(preferences.getString(PREF_REWARD_PLATFORM_DESCRIPTION, ""));
        playerSettings.setRewardWatchButtonText(preferences.getString(PREF_REWARD_WATCH_BUTTON_TEXT, ""));
        playerSettings.setRewardWatchPlatformButtonText(preferences.getString(PREF_REWARD_WATCH_PLATFORM_BUTTON_TEXT, ""));
        playerSettings.setRewardCloseButtonText(preferences.getString(PREF_REWARD_CLOSE_BUTTON_TEXT, ""));
        playerSettings.setRewardSuccessTitle(preferences.getString(PREF_REWARD_SUCCESS_TITLE, ""));
        playerSettings.setRewardSuccessMessageTemplate(preferences.getString(PREF_REWARD_SUCCESS_MESSAGE, ""));
        playerSettings.setRewardSuccessPlatformTitle(preferences.getString(PREF_REWARD_SUCCESS_PLATFORM_TITLE, ""));
        playerSettings.setRewardSuccessPlatformMessageTemplate(preferences.getString(PREF_REWARD_SUCCESS_PLATFORM_MESSAGE, ""));
        playerSettings.setWelcomeTrialOnOff(preferences.getString(PREF_WELCOME_TRIAL_ON_OFF, ""));
        playerSettings.setWelcomeTrialHours(preferences.getInt(PREF_WELCOME_TRIAL_HOURS, 4));
        playerSettings.setWelcomeTrialTitle(preferences.getString(PREF_WELCOME_TRIAL_TITLE, ""));
        playerSettings.setWelcomeTrialMessageTemplate(preferences.getString(PREF_WELCOME_TRIAL_MESSAGE, ""));
        playerSettings.setWelcomeTrialButtonText(preferences.getString(PREF_WELCOME_TRIAL_BUTTON, ""));
        playerSettings.setMembershipExpiredTitle(preferences.getString(PREF_MEMBERSHIP_EXPIRED_TITLE, ""));
        playerSettings.setMembershipExpiredMessageTemplate(preferences.getString(PREF_MEMBERSHIP_EXPIRED_MESSAGE, ""));
        playerSettings.setMembershipExpiredButtonText(preferences.getString(PREF_MEMBERSHIP_EXPIRED_BUTTON, ""));
        playerSettings.setAutoNextEpisodeApp(preferences.getString(PREF_FEATURE_AUTO_NEXT_EPISODE_APP, "true"));
        playerSettings.setResumePlaybackApp(preferences.getString(PREF_FEATURE_RESUME_PLAYBACK_APP, "true"));
        return playerSettings;
    }

    public boolean isAutoNextEpisodeFeatureEnabled() {
        return getPlayerSettings().isAutoNextEpisodeAppEnabled();
    }

    /**
     * The resume flag also gates the playback progress save, seed and read methods below.
     */
    public boolean isResumePlaybackFeatureEnabled() {
        return getPlayerSettings().isResumePlaybackAppEnabled();
    }

    /**
     * Watched-ad count for one content item and scope under the current user; 0 when none is
     * stored.
     */
    public int getRewardAdProgress(String contentId, String scope) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getInt(buildRewardProgressKey(contentId, scope), 0);
    }

    /**
     * Reads the count and writes count plus one, returning the new value: from 2 it stores and
     * returns 3.
     */
    public int incrementRewardAdProgress(String contentId, String scope) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        int nextValue = getRewardAdProgress(contentId, scope) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(buildRewardProgressKey(contentId, scope), nextValue);
        editor.apply();
        return nextValue;
    }

    public void clearRewardAdProgress(String contentId, String scope) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildRewardProgressKey(contentId, scope));
        editor.apply();
    }

    /**
     * Platform-wide counterpart of the per-content counter, keyed only by user.
     */
    public int getPlatformRewardAdProgress() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getInt(buildPlatformRewardProgressKey(), 0);
    }

    public int incrementPlatformRewardAdProgress() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        int nextValue = getPlatformRewardAdProgress() + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(buildPlatformRewardProgressKey(), nextValue);
        editor.apply();
        return nextValue;
    }

    public void clearPlatformRewardAdProgress() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildPlatformRewardProgressKey());
        editor.apply();
    }

    /**
     * Expiry is now plus max(1, hours) hours, so 0 gives one hour (3,600,000 ms). It also resets
     * the progress and clears the expired gate and pending notice.
     */
    public void setPlatformRewardUnlocked(int hours) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long expiresAt = System.currentTimeMillis() + Math.max(1, hours) * 60L * 60L * 1000L;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(buildPlatformRewardExpiryKey(), expiresAt);
        editor.remove(buildPlatformRewardProgressKey());
        editor.apply();
        clearMembershipExpiredGate();
        clearPendingAccessNotice();
    }

    /**
     * The first read at or after the deadline deletes both expiry and progress, then returns
     * false.
     */
    public boolean isPlatformRewardUnlocked() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long expiresAt = preferences.getLong(buildPlatformRewardExpiryKey(), 0L);
        if (expiresAt <= 0) {
            return false;
        }

        if (System.currentTimeMillis() >= expiresAt) {
            clearPlatformRewardUnlock();
            return false;
        }

        return true;
    }

    /**
     * Deletes both the expiry and the progress for the current user.
     */
    public void clearPlatformRewardUnlock() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildPlatformRewardExpiryKey());
        editor.remove(buildPlatformRewardProgressKey());
        editor.apply();
    }

    /**
     * Works like the platform unlock but per content and scope, and leaves the gate and pending
     * notice untouched.
     */
    public void setContentRewardUnlocked(String contentId, String scope, int hours) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long expiresAt = System.currentTimeMillis() + Math.max(1, hours) * 60L * 60L * 1000L;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(buildRewardExpiryKey(contentId, scope), expiresAt);
        editor.remove(buildRewardProgressKey(contentId, scope));
        editor.apply();
    }

    /**
     * Same lazy expiry as the platform check, for one content item and scope.
     */
    public boolean isContentRewardUnlocked(String contentId, String scope) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        long expiresAt = preferences.getLong(buildRewardExpiryKey(contentId, scope), 0L);
        if (expiresAt <= 0) {
            return false;
        }

        if (System.currentTimeMillis() >= expiresAt) {
            clearRewardUnlock(contentId, scope);
            return false;
        }

        return true;
    }

    public void clearRewardUnlock(String contentId, String scope) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildRewardExpiryKey(contentId, scope));
        editor.remove(buildRewardProgressKey(contentId, scope));
        editor.apply();
    }

    /**
     * Does nothing when resume is off, the id is empty, the duration is not positive or the
     * position is negative.
     */
    public void savePlaybackProgress(String contentId, long positionMillis, long durationMillis) {
        if (!isResumePlaybackFeatureEnabled() || TextUtils.isEmpty(contentId) || durationMillis <= 0 || positionMillis < 0) {
            return;
        }

        // The percent is rounded and clamped: 600,000 of 3,000,000 ms gives 20, and 2,940,000 of
        // 3,000,000 gives 98.
        int progressPercent = (int) Math.round((positionMillis * 100d) / durationMillis);
        progressPercent = Math.max(0, Math.min(100, progressPercent));

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String progressKey = buildPlaybackProgressKey(contentId);
        String positionKey = buildPlaybackPositionKey(contentId);
        String durationKey = buildPlaybackDurationKey(contentId);

        // At 98 percent or more the item counts as finished. Ids starting with show_ep_ keep a 100
        // marker without position; others lose all three entries and start from the beginning next
        // time.
        if (progressPercent >= 98 && shouldKeepCompletedPlaybackMarker(contentId)) {
            editor.putInt(progressKey, 100);
            editor.remove(positionKey);
            editor.remove(durationKey);
        } else if (progressPercent >= 98) {
            editor.remove(progressKey);
            editor.remove(positionKey);
            editor.remove(durationKey);
        } else {
            // Below 98 all three values are stored, so playback can resume at the exact position.
            editor.putInt(progressKey, progressPercent);
            editor.putLong(positionKey, Math.max(0, positionMillis));
            editor.putLong(durationKey, Math.max(0, durationMillis));
        }
        editor.apply();
    }

    /**
     * When position and duration are both positive it behaves like savePlaybackProgress. Otherwise
     * it stores only a percent, with no position or duration, so getPlaybackPositionMs returns 0
     * for such items.
     */
    public void seedPlaybackProgress(String contentId, long positionMillis, long durationMillis, int progressPercent) {
        if (!isResumePlaybackFeatureEnabled() || TextUtils.isEmpty(contentId)) {
            return;
        }

        if (durationMillis > 0 && positionMillis > 0) {
            savePlaybackProgress(contentId, positionMillis, durationMillis);
            return;
        }

        int safePercent = Math.max(0, Math.min(100, progressPercent));
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (safePercent >= 98 && shouldKeepCompletedPlaybackMarker(contentId)) {
            editor.putInt(buildPlaybackProgressKey(contentId), 100);
            editor.remove(buildPlaybackPositionKey(contentId));
            editor.remove(buildPlaybackDurationKey(contentId));
        } else if (safePercent >= 98) {
            editor.remove(buildPlaybackProgressKey(contentId));
            editor.remove(buildPlaybackPositionKey(contentId));
            editor.remove(buildPlaybackDurationKey(contentId));
        } else if (safePercent <= 0) {
            editor.remove(buildPlaybackProgressKey(contentId));
            editor.remove(buildPlaybackPositionKey(contentId));
            editor.remove(buildPlaybackDurationKey(contentId));
        } else {
            editor.putInt(buildPlaybackProgressKey(contentId), safePercent);
        }
        editor.apply();
    }

    /**
     * Checks the raw id, case-sensitive, before it is sanitized for the key.
     */
    private boolean shouldKeepCompletedPlaybackMarker(String contentId) {
        return contentId != null && contentId.startsWith("show_ep_");
    }

    /**
     * Returns 0 when resume is off, even if values are stored; stored values are clamped to 0
     * through 100.
     */
    public int getPlaybackProgressPercent(String contentId) {
        if (!isResumePlaybackFeatureEnabled() || TextUtils.isEmpty(contentId)) {
            return 0;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return Math.max(0, Math.min(100, preferences.getInt(buildPlaybackProgressKey(contentId), 0)));
    }

    /**
     * 0 when resume is off, nothing is stored, or only a seeded percent exists.
     */
    public long getPlaybackPositionMs(String contentId) {
        if (!isResumePlaybackFeatureEnabled() || TextUtils.isEmpty(contentId)) {
            return 0L;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return Math.max(0L, preferences.getLong(buildPlaybackPositionKey(contentId), 0L));
    }

    public long getPlaybackDurationMs(String contentId) {
        if (!isResumePlaybackFeatureEnabled() || TextUtils.isEmpty(contentId)) {
            return 0L;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return Math.max(0L, preferences.getLong(buildPlaybackDurationKey(contentId), 0L));
    }

    /**
     * Runs whatever the resume setting is.
     */
    public void clearPlaybackProgress(String contentId) {
        if (TextUtils.isEmpty(contentId)) {
            return;
        }

        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildPlaybackProgressKey(contentId));
        editor.remove(buildPlaybackPositionKey(contentId));
        editor.remove(buildPlaybackDurationKey(contentId));
        editor.apply();
    }

    /**
     * User 42 and content Movie-7 give pref_playback_progress_42_movie_7. With no saved user id
     * the segment is unknown, so progress follows whichever id is stored.
     */
    private String buildPlaybackProgressKey(String contentId) {
        return PREF_PLAYBACK_PROGRESS_PREFIX
                + sanitizeForPrefKey(getUserId_2())
                + "_"
                + sanitizeForPrefKey(contentId);
    }

    private String buildPlaybackPositionKey(String contentId) {
        return PREF_PLAYBACK_POSITION_PREFIX
                + sanitizeForPrefKey(getUserId_2())
                + "_"
                + sanitizeForPrefKey(contentId);
    }

    private String buildPlaybackDurationKey(String contentId) {
        return PREF_PLAYBACK_DURATION_PREFIX
                + sanitizeForPrefKey(getUserId_2())
                + "_"
                + sanitizeForPrefKey(contentId);
    }

    /**
     * Logout writes all false and empty values here; the phone is trimmed.
     */
    public void saveAccountVerificationState(
            boolean required,
            boolean isVerified,
            String phone,
            boolean whatsappEnabled,
            boolean telegramEnabled
    ) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ACCOUNT_VERIFICATION_REQUIRED, required);
        editor.putBoolean(PREF_ACCOUNT_VERIFIED, isVerified);
        editor.putString(PREF_ACCOUNT_VERIFICATION_PHONE, safeValue(phone));
        editor.putBoolean(PREF_ACCOUNT_VERIFICATION_WHATSAPP, whatsappEnabled);
        editor.putBoolean(PREF_ACCOUNT_VERIFICATION_TELEGRAM, telegramEnabled);
        editor.apply();
    }

    /**
     * Kept apart from the account verification state; logout clears it through
     * clearPendingVerificationState.
     */
    public void savePendingVerificationState(
            String userId,
            String phone,
            boolean whatsappEnabled,
            boolean telegramEnabled
    ) {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PENDING_VERIFICATION_USER_ID, safeValue(userId));
        editor.putString(PREF_PENDING_VERIFICATION_PHONE, safeValue(phone));
        editor.putBoolean(PREF_PENDING_VERIFICATION_WHATSAPP, whatsappEnabled);
        editor.putBoolean(PREF_PENDING_VERIFICATION_TELEGRAM, telegramEnabled);
        editor.apply();
    }

    /**
     * Removes all four pending keys, so the getters below fall back to empty and false.
     */
    public void clearPendingVerificationState() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_PENDING_VERIFICATION_USER_ID);
        editor.remove(PREF_PENDING_VERIFICATION_PHONE);
        editor.remove(PREF_PENDING_VERIFICATION_WHATSAPP);
        editor.remove(PREF_PENDING_VERIFICATION_TELEGRAM);
        editor.apply();
    }

    public String getPendingVerificationUserId() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_PENDING_VERIFICATION_USER_ID, "");
    }

    public String getPendingVerificationPhone() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_PENDING_VERIFICATION_PHONE, "");
    }

    public boolean isPendingVerificationWhatsappEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_PENDING_VERIFICATION_WHATSAPP, false);
    }

    public boolean isPendingVerificationTelegramEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_PENDING_VERIFICATION_TELEGRAM, false);
    }

    public boolean isAccountVerificationRequired() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_ACCOUNT_VERIFICATION_REQUIRED, false);
    }

    public boolean isAccountVerified() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_ACCOUNT_VERIFIED, false);
    }

    public String getAccountVerificationPhone() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getString(PREF_ACCOUNT_VERIFICATION_PHONE, "");
    }

    public boolean isVerificationWhatsappEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_ACCOUNT_VERIFICATION_WHATSAPP, false);
    }

    public boolean isVerificationTelegramEnabled() {
        preferences = getSharedPreferences(prefName, MODE_PRIVATE);
        return preferences.getBoolean(PREF_ACCOUNT_VERIFICATION_TELEGRAM, false);
    }

    private String buildRewardProgressKey(String contentId, String scope) {
        return PREF_REWARD_PROGRESS_PREFIX
                + buildRewardKeySuffix(contentId, scope);
    }

    private String buildRewardExpiryKey(String contentId, String scope) {
        return PREF_REWARD_EXPIRY_PREFIX
                + buildRewardKeySuffix(contentId, scope);
    }

    /**
     * Appends the sanitized user id after an underscore, for example
     * pref_platform_reward_progress_42.
     */
    private String buildPlatformRewardProgressKey() {
        return PREF_PLATFORM_REWARD_PROGRESS
                + "_"
                + sanitizeForPrefKey(getUserId_2());
    }

    private String buildPlatformRewardExpiryKey() {
        return PREF_PLATFORM_REWARD_EXPIRY
                + "_"
                + sanitizeForPrefKey(getUserId_2());
    }

    /**
     * Order is user, scope, content: user 42, scope Movie and content 7 give 42_movie_7.
     */
    private String buildRewardKeySuffix(String contentId, String scope) {
        return sanitizeForPrefKey(getUserId_2())
                + "_"
                + sanitizeForPrefKey(scope)
                + "_"
                + sanitizeForPrefKey(contentId);
    }

    /**
     * Null or empty becomes unknown. Otherwise the value is lowercased with the default locale and
     * every character outside a-z, 0-9 and underscore becomes an underscore, so Show Ep#3 becomes
     * show_ep_3 and ids differing only in case or in those characters share a key.
     */
    private String sanitizeForPrefKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return "unknown";
        }

        return value.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * ProcessLifecycleOwner sends this when the first activity of the process starts; until then
     * isInBackground stays at its initial true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // App is in the foreground
        isInBackground = false;
    }

    /**
     * ProcessLifecycleOwner sends this after the last activity stops, with a short delay so
     * configuration changes do not flip the flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // App is in the background
        isInBackground = true;
    }

    /**
     * Handles taps on push notifications: it takes the extra data, title and body, records the tap
     * in notification history, then routes using the extra data.
     */
    private class ExampleNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        // Fires when a notification is opened by tapping on it
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // If the result or its notification is missing, the data is null and both texts are
            // empty, and the two calls below still run.
            JSONObject jsonObject = result != null && result.getNotification() != null
                    ? result.getNotification().getAdditionalData()
                    : null;
            String title = result != null && result.getNotification() != null
                    ? result.getNotification().getTitle()
                    : "";
            String body = result != null && result.getNotification() != null
                    ? result.getNotification().getBody()
                    : "";
            NotificationHistoryStore.recordFromOpen(MyApplication.this, title, body, jsonObject);
            // Logs the payload at error level under the tag data.
            Log.e("data", "-->" + jsonObject);
            NotificationContentRouter.openFromPayload(MyApplication.this, jsonObject);
        }
    }
}
