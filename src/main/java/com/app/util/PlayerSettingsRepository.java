/*
 * Loads player settings from the server and reports them to a caller through a two-step fallback.
 * fetch posts a base64-wrapped request to the player settings endpoint. If that response parses
 * and already carries any reward, trial or expiry key, the callback gets it at once. Otherwise the
 * same client and params are posted to the app details endpoint, and reward-related fields from up
 * to three places in that response are copied onto the first result. onError is reached when
 * neither request yields usable settings; the other paths end in onLoaded.
 */
package com.app.util;

import android.text.TextUtils;

import com.app.item.PlayerSettings;
import com.app.truefutv.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerSettingsRepository {

    /**
     * Receives the outcome of fetch; settings passed to onLoaded may be built on defaults when
     * only the second request supplied usable reward fields.
     */
    public interface Callback {
        void onLoaded(PlayerSettings playerSettings);

        void onError(Throwable throwable);
    }

    /**
     * Returns immediately and reports later through callback. The client and params built here are
     * handed to the fallback request, so both endpoints receive the same payload.
     */
    public void fetch(MyApplication application, final Callback callback) {
        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = createRequestParams(application);

        client.post(Constant.PLAYER_SETTING_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                PlayerSettings playerSettings;
                boolean hasBaseSettings;
                // Starts false so any parse failure in the try leaves it false and forces the
                // fallback request.
                boolean hasRewardConfig = false;
                try {
                    // A null body becomes an empty string, which JSONObject rejects, so the catch
                    // block runs with default settings.
                    String responseStr = responseBody == null ? "" : new String(responseBody);
                    JSONObject root = new JSONObject(responseStr);
                    JSONObject playerObject = extractPlayerSettingsObject(root);
                    playerSettings = PlayerSettings.fromJson(playerObject);
                    hasBaseSettings = true;
                    // Reward keys are looked for both in the whole response and in the chosen
                    // player object, since either may hold them; when the player object is the
                    // root itself, the two checks are the same.
                    hasRewardConfig = containsRewardConfig(root) || containsRewardConfig(playerObject);
                } catch (Throwable throwable) {
                    // Default settings become the base, and hasBaseSettings false tells the
                    // fallback not to deliver them unless its own response merges in.
                    playerSettings = new PlayerSettings();
                    hasBaseSettings = false;
                }

                if (hasRewardConfig) {
                    // Early delivery: no second request is made when reward keys were found in the
                    // first response.
                    callback.onLoaded(playerSettings);
                    return;
                }

                // Reward settings are missing here; try the app details endpoint instead
                fetchRewardSettingsFromAppDetails(client, params, playerSettings, hasBaseSettings, null, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The first request failed outright, so the second one decides the outcome; the
                // second request's own error takes precedence over this one.
                fetchRewardSettingsFromAppDetails(
                        client,
                        params,
                        new PlayerSettings(),
                        false,
                        error == null ? new RuntimeException("player_settings request failed") : error,
                        callback
                );
            }
        });
    }

    /**
     * Builds the single form field "data": the Gson tree of a new API object plus user_id,
     * serialized and passed through API.toBase64. user_id is an empty string when the application
     * reports no login.
     */
    private RequestParams createRequestParams(MyApplication application) {
        API api = new API();
        Gson gson = new Gson();
        JsonObject jsonObject = (JsonObject) gson.toJsonTree(api);
        jsonObject.addProperty("user_id", application.getIsLogin() ? application.getUserId_2() : "");

        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(jsonObject.toString()));
        return params;
    }

    /**
     * Second step. basePlayerSettings comes from the first request; hasBaseSettings says whether
     * it was parsed successfully and may be delivered alone; fallbackError is the first request's
     * failure, used only if this request fails without an error of its own.
     */
    private void fetchRewardSettingsFromAppDetails(
            AsyncHttpClient client,
            RequestParams params,
            final PlayerSettings basePlayerSettings,
            final boolean hasBaseSettings,
            final Throwable fallbackError,
            final Callback callback
    ) {
        client.post(Constant.APP_DETAIL_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseStr = responseBody == null ? "" : new String(responseBody);
                    JSONObject root = new JSONObject(responseStr);
                    // The merge changes basePlayerSettings in place, so if it throws partway, the
                    // object delivered from the catch may already carry fields from earlier
                    // sources.
                    PlayerSettings merged = mergeRewardSettings(basePlayerSettings, root);
                    callback.onLoaded(merged);
                } catch (Throwable throwable) {
                    // A successfully parsed first response is still delivered when this response
                    // is unreadable, so reward data from this endpoint is optional.
                    if (hasBaseSettings) {
                        callback.onLoaded(basePlayerSettings);
                    } else {
                        callback.onError(throwable);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (hasBaseSettings) {
                    callback.onLoaded(basePlayerSettings);
                } else {
                    // Error precedence: this request's error, else the first request's error, else
                    // a generic RuntimeException.
                    callback.onError(error == null ? (fallbackError == null
                            ? new RuntimeException("app_details request failed") : fallbackError) : error);
                }
            }
        });
    }

    /**
     * Applies three sources in order: the whole response, the VIDEO_STREAMING_APP object, then the
     * player settings object. Each later source overwrites the non-empty strings and the numeric
     * values left by earlier ones. extractPlayerSettingsObject may return the app object or the
     * root, so the same object can be applied more than once.
     */
    private PlayerSettings mergeRewardSettings(PlayerSettings base, JSONObject root) {
        PlayerSettings merged = applyRewardSettingsFromSource(base, root);
        merged = applyRewardSettingsFromSource(merged, extractAppSettingsObject(root));
        merged = applyRewardSettingsFromSource(merged, extractPlayerSettingsObject(root));
        return merged;
    }

    /**
     * Writes onto base and returns base itself, not a copy; a source without any reward key leaves
     * base untouched. Text fields are copied only when non-empty, so an earlier value survives a
     * blank one.
     */
    private PlayerSettings applyRewardSettingsFromSource(PlayerSettings base, JSONObject source) {
        if (!containsRewardConfig(source)) {
            return base;
        }

        PlayerSettings sourceSettings = PlayerSettings.fromJson(source);
        if (!TextUtils.isEmpty(sourceSettings.getRewardUnlockOnOff())) {
            base.setRewardUnlockOnOff(sourceSettings.getRewardUnlockOnOff());
        }
        // The three numeric fields here and below are copied even when the source lacks them,
        // taking whatever fromJson produced, floored at 1: a parsed count of 0 or -3 becomes 1,
        // while 5 stays 5. A source with only a title key still resets these numbers.
        base.setRewardUnlockAdsCount(Math.max(1, sourceSettings.getRewardUnlockAdsCount()));
        base.setRewardUnlockHours(Math.max(1, sourceSettings.getRewardUnlockHours()));
        if (!TextUtils.isEmpty(sourceSettings.getRewardPanelTitle())) {
            base.setRewardPanelTitle(sourceSettings.getRewardPanelTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardPanelSubtitle())) {
            base.setRewardPanelSubtitle(sourceSettings.getRewardPanelSubtitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardBenefitsText())) {
            base.setRewardBenefitsText(sourceSettings.getRewardBenefitsText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardOrText())) {
            base.setRewardOrText(sourceSettings.getRewardOrText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardContentTitle())) {
            base.setRewardContentTitle(sourceSettings.getRewardContentTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardContentDescriptionTemplate())) {
            base.setRewardContentDescriptionTemplate(sourceSettings.getRewardContentDescriptionTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardPlatformTitle())) {
            base.setRewardPlatformTitle(sourceSettings.getRewardPlatformTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardPlatformDescriptionTemplate())) {
            base.setRewardPlatformDescriptionTemplate(sourceSettings.getRewardPlatformDescriptionTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardWatchButtonText())) {
            base.setRewardWatchButtonText(sourceSettings.getRewardWatchButtonText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardWatchPlatformButtonText())) {
            base.setRewardWatchPlatformButtonText(sourceSettings.getRewardWatchPlatformButtonText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardCloseButtonText())) {
            base.setRewardCloseButtonText(sourceSettings.getRewardCloseButtonText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardSuccessTitle())) {
            base.setRewardSuccessTitle(sourceSettings.getRewardSuccessTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardSuccessMessageTemplate())) {
            base.setRewardSuccessMessageTemplate(sourceSettings.getRewardSuccessMessageTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardSuccessPlatformTitle())) {
            base.setRewardSuccessPlatformTitle(sourceSettings.getRewardSuccessPlatformTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getRewardSuccessPlatformMessageTemplate())) {
            base.setRewardSuccessPlatformMessageTemplate(sourceSettings.getRewardSuccessPlatformMessageTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getWelcomeTrialOnOff())) {
            base.setWelcomeTrialOnOff(sourceSettings.getWelcomeTrialOnOff());
        }
        base.setWelcomeTrialHours(Math.max(1, sourceSettings.getWelcomeTrialHours()));
        if (!TextUtils.isEmpty(sourceSettings.getWelcomeTrialTitle())) {
            base.setWelcomeTrialTitle(sourceSettings.getWelcomeTrialTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getWelcomeTrialMessageTemplate())) {
            base.setWelcomeTrialMessageTemplate(sourceSettings.getWelcomeTrialMessageTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getWelcomeTrialButtonText())) {
            base.setWelcomeTrialButtonText(sourceSettings.getWelcomeTrialButtonText());
        }
        if (!TextUtils.isEmpty(sourceSettings.getMembershipExpiredTitle())) {
            base.setMembershipExpiredTitle(sourceSettings.getMembershipExpiredTitle());
        }
        if (!TextUtils.isEmpty(sourceSettings.getMembershipExpiredMessageTemplate())) {
            base.setMembershipExpiredMessageTemplate(sourceSettings.getMembershipExpiredMessageTemplate());
        }
        if (!TextUtils.isEmpty(sourceSettings.getMembershipExpiredButtonText())) {
            base.setMembershipExpiredButtonText(sourceSettings.getMembershipExpiredButtonText());
        }
        return base;
    }

    /**
     * True when any known reward, trial or expiry key holds a non-null value, either directly or
     * inside reward_sync, welcome_trial or membership_expired. The check also recurses into
     * VIDEO_STREAMING_APP (an object or the first array element) and into the first ads_list
     * entry. A null source gives false, which also ends the recursion.
     */
    private boolean containsRewardConfig(JSONObject source) {
        if (source == null) {
            return false;
        }

        if (hasAnyKey(source,
                "reward_unlock_on_off",
                "reward_ads_on_off",
                "reward_ad_on_off",
                "watch_ad_unlock_on_off",
                "ad_unlock_on_off",
                "reward_enabled",
                "reward_unlock_ads_count",
                "reward_ads_count",
                "unlock_ads_count",
                "watch_ad_count",
                "reward_ads_required",
                "reward_unlock_hours",
                "unlock_hours",
                "ad_unlock_hours",
                "reward_hours",
                "unlock_duration_hours",
                "reward_panel_title",
                "reward_unlock_title",
                "reward_panel_subtitle",
                "reward_unlock_subtitle",
                "reward_benefits_text",
                "reward_unlock_benefits",
                "reward_or_text",
                "reward_content_title",
                "reward_unlock_content_title",
                "reward_content_description",
                "reward_unlock_description",
                "reward_platform_title",
                "reward_unlock_platform_title",
                "reward_platform_description",
                "reward_unlock_description_platform",
                "reward_watch_button_text",
                "watch_ad_unlock_text",
                "reward_watch_platform_button_text",
                "watch_ad_unlock_platform_text",
                "reward_close_button_text",
                "reward_close_text",
                "reward_success_title",
                "reward_unlock_success_title",
                "reward_success_message",
                "reward_unlock_success_message",
                "reward_success_title_platform",
                "reward_unlock_success_title_platform",
                "reward_success_message_platform",
                "reward_unlock_success_message_platform",
                "welcome_trial_on_off",
                "welcome_trial_enabled",
                "new_user_trial_on_off",
                "new_user_trial_enabled",
                "first_access_trial_on_off",
                "signup_trial_on_off",
                "signup_trial_enabled",
                "welcome_trial_hours",
                "new_user_trial_hours",
                "first_access_trial_hours",
                "signup_trial_hours",
                "trial_hours",
                "welcome_trial_title",
                "new_user_trial_title",
                "signup_trial_title",
                "first_access_trial_title",
                "welcome_trial_message",
                "new_user_trial_message",
                "signup_trial_message",
                "first_access_trial_message",
                "welcome_trial_button_text",
                "new_user_trial_button_text",
                "signup_trial_button_text",
                "membership_expired_title",
                "plan_expired_title",
                "trial_expired_title",
                "subscription_expired_title",
                "membership_expired_message",
                "plan_expired_message",
                "trial_expired_message",
                "subscription_expired_message",
                "membership_expired_button_text",
                "plan_expired_button_text",
                "trial_expired_button_text",
                "subscription_expired_button_text")) {
            return true;
        }

        // optJSONObject yields null when the key is missing or not an object, and hasAnyKey
        // returns false for null, so no separate check is needed.
        JSONObject syncObject = source.optJSONObject("reward_sync");
        if (hasAnyKey(syncObject,
                "enabled",
                "ads_required",
                "hours",
                "reward_ads_required",
                "panel_title",
                "panel_subtitle",
                "benefits_text",
                "or_text",
                "content_title",
                "content_description",
                "platform_title",
                "platform_description",
                "watch_button_text",
                "watch_platform_button_text",
                "close_button_text",
                "success_title",
                "success_message",
                "success_platform_title",
                "success_platform_message")) {
            return true;
        }

        JSONObject trialObject = source.optJSONObject("welcome_trial");
        if (hasAnyKey(trialObject,
                "enabled",
                "on_off",
                "status",
                "hours",
                "duration_hours",
                "title",
                "message",
                "description",
                "button_text",
                "cta")) {
            return true;
        }

        JSONObject membershipObject = source.optJSONObject("membership_expired");
        if (hasAnyKey(membershipObject,
                "title",
                "message",
                "description",
                "button_text",
                "cta")) {
            return true;
        }

        // The same key may hold an object or an array; both shapes are tried, and only the first
        // array element is examined.
        JSONObject objectValue = source.optJSONObject("VIDEO_STREAMING_APP");
        if (containsRewardConfig(objectValue)) {
            return true;
        }

        JSONArray arrayValue = source.optJSONArray("VIDEO_STREAMING_APP");
        if (arrayValue != null && arrayValue.length() > 0) {
            JSONObject first = arrayValue.optJSONObject(0);
            if (containsRewardConfig(first)) {
                return true;
            }
        }

        // As the last check, its result is returned directly. Besides recursing into the first
        // entry, it also accepts count or hour keys in that entry's ads_info object.
        JSONArray adsListArray = source.optJSONArray("ads_list");
        if (adsListArray != null && adsListArray.length() > 0) {
            JSONObject firstAdSettings = adsListArray.optJSONObject(0);
            if (containsRewardConfig(firstAdSettings)) {
                return true;
            }
            // Guard needed because optJSONObject(0) returns null when the first element is not an
            // object.
            JSONObject adsInfo = firstAdSettings == null ? null : firstAdSettings.optJSONObject("ads_info");
            return hasAnyKey(adsInfo,
                    "reward_ads_count",
                    "reward_unlock_ads_count",
                    "reward_ads_required",
                    "reward_hours",
                    "reward_unlock_hours");
        }

        return false;
    }

    /**
     * A key holding JSON null counts as absent; for example, {"trial_hours": null} gives false for
     * that key. An empty key list gives false.
     */
    private boolean hasAnyKey(JSONObject source, String... keys) {
        if (source == null) {
            return false;
        }
        for (String key : keys) {
            if (source.has(key) && !source.isNull(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the app object whether it was sent as an object or as a non-empty array (first
     * element). Otherwise returns null, which applyRewardSettingsFromSource treats as a source
     * with no reward keys.
     */
    private JSONObject extractAppSettingsObject(JSONObject root) {
        if (root == null) {
            return null;
        }
        JSONObject object = root.optJSONObject("VIDEO_STREAMING_APP");
        if (object != null) {
            return object;
        }
        JSONArray array = root.optJSONArray("VIDEO_STREAMING_APP");
        if (array != null && array.length() > 0) {
            return array.optJSONObject(0);
        }
        return null;
    }

    // Falls back from "player_settings" to the app object, then to the root itself
    private JSONObject extractPlayerSettingsObject(JSONObject root) {
        // A null root yields an empty object rather than null, so callers never receive null from
        // this method.
        if (root == null) {
            return new JSONObject();
        }

        JSONObject direct = root.optJSONObject("player_settings");
        if (direct != null) {
            return direct;
        }

        // Only the first array element is used; a non-object first element falls through to the
        // next fallback instead of returning null.
        JSONArray array = root.optJSONArray("player_settings");
        if (array != null && array.length() > 0) {
            JSONObject first = array.optJSONObject(0);
            if (first != null) {
                return first;
            }
        }

        JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if (appObject != null) {
            JSONObject appPlayerObject = appObject.optJSONObject("player_settings");
            if (appPlayerObject != null) {
                return appPlayerObject;
            }

            JSONArray appPlayerArray = appObject.optJSONArray("player_settings");
            if (appPlayerArray != null && appPlayerArray.length() > 0) {
                JSONObject first = appPlayerArray.optJSONObject(0);
                if (first != null) {
                    return first;
                }
            }

            // With no player_settings inside, the whole app object is used, so player fields are
            // read from the app's top level.
            return appObject;
        }

        JSONArray appArray = root.optJSONArray("VIDEO_STREAMING_APP");
        if (appArray != null && appArray.length() > 0) {
            JSONObject firstApp = appArray.optJSONObject(0);
            if (firstApp != null) {
                JSONObject appPlayerObject = firstApp.optJSONObject("player_settings");
                if (appPlayerObject != null) {
                    return appPlayerObject;
                }

                JSONArray appPlayerArray = firstApp.optJSONArray("player_settings");
                if (appPlayerArray != null && appPlayerArray.length() > 0) {
                    JSONObject first = appPlayerArray.optJSONObject(0);
                    if (first != null) {
                        return first;
                    }
                }

                // Mirrors the object branch above for the array form of VIDEO_STREAMING_APP, using
                // only its first element.
                return firstApp;
            }
        }

        // Example: a root such as {"a":1}, holding neither player_settings nor
        // VIDEO_STREAMING_APP, is returned unchanged.
        return root;
    }
}
