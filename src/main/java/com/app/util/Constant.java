/*
 * Holds the server endpoints and app-wide settings as static fields. Every endpoint constant
 * except IMAGE_PATH appends a fixed name to API_URL, which is SERVER_URL plus api/v1/, so changing
 * the base moves all of them together. The non-final fields below the endpoints are process-wide
 * values that start at the defaults shown here until other code assigns them.
 */
package com.app.util;

import com.app.truefutv.BuildConfig;

public class Constant {

    // Every server address is built from this one base: the system property "server.url" when it
    // is set (tests and the start command point it at the local stand-in), else the build's
    // SERVER_URL.
    public static final String SERVER_URL = resolveServerUrl();

    /**
     * Static fields initialise in declaration order, so SERVER_URL must stay above every constant
     * built from it; placed below, it would still be null and these strings would start with
     * "null". Because SERVER_URL always ends with a slash, a base of abc gives abc/api/v1/.
     */
    public static final String API_URL = SERVER_URL + "api/v1/";

    /**
     * Images sit under the base, not under api/v1/: a base of abc gives abc/images/.
     */
    public static final String IMAGE_PATH = SERVER_URL + "images/";

    /**
     * Each endpoint is API_URL plus a name with no trailing slash, such as API_URL + "tv_details".
     */
    public static final String APP_DETAIL_URL = API_URL + "app_details";
    public static final String PLAYER_SETTING_URL = API_URL + "player_settings";

    public static final String HOME_URL = API_URL + "home";
    public static final String HOME_MORE_URL = API_URL + "home_more";
    public static final String RECENTLY_WATCHED_URL = API_URL + "recently_watched";
    public static final String MOVIES_URL = API_URL + "movies";
    public static final String SHOWS_URL = API_URL + "shows";
    public static final String MOVIE_DETAILS_URL = API_URL + "movie_details";
    public static final String SHOW_DETAILS_URL = API_URL + "show_details";
    public static final String EPISODE_LIST_URL = API_URL + "episode_list";
    public static final String SPORT_DETAILS_URL = API_URL + "sport_details";
    public static final String TV_DETAILS_URL = API_URL + "tv_details";
    public static final String TV_CATEGORY_URL = API_URL + "tv_category";
    public static final String TV_BY_CATEGORY_URL = API_URL + "tv_by_category";
    public static final String TV_FILTER_URL = API_URL + "tv_filter";
    public static final String SPORT_FILTER_URL = API_URL + "sport_filter";
    public static final String GENRE_URL = API_URL + "genre";
    public static final String MOVIE_BY_GENRE_URL = API_URL + "movie_by_genre";
    public static final String SHOW_BY_GENRE_URL = API_URL + "show_by_genre";
    public static final String SEARCH_URL = API_URL + "search";
    public static final String ACTOR_DETAILS_URL = API_URL + "actor_details";
    public static final String DIRECTOR_DETAILS_URL = API_URL + "director_details";
    public static final String PLAYBACK_PROGRESS_SAVE_URL = API_URL + "playback_progress_save";
    public static final String LIVE_CHAT_MESSAGES_URL = API_URL + "live_chat_messages";
    public static final String LIVE_CHAT_SEND_URL = API_URL + "live_chat_send";

    public static final String LOGIN_URL = API_URL + "login";
    public static final String SIGNUP_URL = API_URL + "signup";
    public static final String LOGOUT_URL = API_URL + "logout";
    public static final String PROFILE_URL = API_URL + "profile";
    public static final String PROFILE_UPDATE_URL = API_URL + "profile_update";
    public static final String DASHBOARD_URL = API_URL + "dashboard";
    public static final String DEVICE_LIST_URL = API_URL + "device_list";
    public static final String DEVICE_REMOVE_URL = API_URL + "device_remove";
    public static final String PREPARE_PASSWORD_RESET_URL = API_URL + "prepare_password_reset";
    public static final String REQUEST_PASSWORD_RESET_CODE_URL = API_URL + "request_password_reset_code";
    public static final String RESET_PASSWORD_BY_PHONE_URL = API_URL + "reset_password_by_phone";
    public static final String REQUEST_ACCOUNT_VERIFICATION_CODE_URL = API_URL + "request_account_verification_code";
    public static final String VERIFY_ACCOUNT_CODE_URL = API_URL + "verify_account_code";
    public static final String QR_LOGIN_INIT_URL = API_URL + "qr_login_init";
    public static final String QR_LOGIN_STATUS_URL = API_URL + "qr_login_status";

    /**
     * WatchList.applyWatch picks between the add and remove endpoints below from the item's
     * current state.
     */
    public static final String WATCHLIST_URL = API_URL + "watchlist";
    public static final String WATCHLIST_ADD_URL = API_URL + "watchlist_add";
    public static final String WATCHLIST_REMOVE_URL = API_URL + "watchlist_remove";

    public static final String PLAN_LIST_URL = API_URL + "plan_list";
    public static final String TRANSACTION_LIST_URL = API_URL + "transaction_list";
    /**
     * Transaction.purchasedItem posts finished payments to this endpoint.
     */
    public static final String TRANSACTION_ADD_URL = API_URL + "transaction_add";
    public static final String COUPON_CHECK_URL = API_URL + "coupon_check";
    public static final String APPLY_COUPON_URL = API_URL + "apply_coupon";
    public static final String GIFT_CODE_VERIFY_URL = API_URL + "gift_code_verify";
    public static final String GIFT_CODE_REDEEM_URL = API_URL + "gift_code_redeem";
    public static final String PAG_HIPER_PAYMENT_URL = API_URL + "pag_hiper_payment";
    public static final String PAG_HIPER_PAYMENT_STATUS_URL = API_URL + "pag_hiper_payment_status";
    public static final String PIX_GO_PAYMENT_URL = API_URL + "pix_go_payment";
    public static final String PIX_GO_PAYMENT_STATUS_URL = API_URL + "pix_go_payment_status";

    public static final String PAGE_URL = API_URL + "page";

    // Filled by SplashActivity from the app details reply
    public static String adNetworkType = "";
    /**
     * These are plain static fields, so every reader in the process sees the same value, and each
     * holds the default shown until it is assigned.
     */
    public static String appIdOrPublisherId = "";
    public static String bannerId = "";
    public static String interstitialId = "";
    public static boolean isBanner = false;
    public static boolean isInterstitial = false;
    /**
     * Both counters start at zero until assigned.
     */
    public static int interstitialAdCount = 0;
    public static int adCountIncrement = 0;

    /**
     * App update values default to no update, version 0 and empty texts.
     */
    public static boolean isAppUpdate = false;
    public static boolean isAppUpdateCancel = false;
    public static int appUpdateVersion = 0;
    public static String appUpdateUrl = "";
    public static String appUpdateDesc = "";

    /**
     * Menu flags default to true until overwritten.
     */
    public static boolean isMovieMenu = true;
    public static boolean isShowMenu = true;
    public static boolean isTvMenu = true;
    public static boolean isSportMenu = true;
    public static boolean isGenreMenu = true;

    /**
     * A property that is null, empty or only spaces falls back to BuildConfig.SERVER_URL. The
     * result is trimmed and given a trailing slash when it lacks one, so " abc " becomes abc/ and
     * abc/ stays abc/.
     */
    private static String resolveServerUrl() {
        String url = System.getProperty("server.url");
        if (url == null || url.trim().isEmpty()) {
            url = BuildConfig.SERVER_URL;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }
}
