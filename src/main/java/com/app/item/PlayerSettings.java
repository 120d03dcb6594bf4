/*
 * Builds one settings object for the player, its ads, the reward unlock, the welcome trial and the
 * expired-membership prompts from a JSON object. fromJson is the only place that reads JSON. It
 * copies the basic ad fields directly. Every other field goes through a resolver that tries
 * top-level alias keys, then a nested object, and for three reward values also the first entry of
 * "ads_list". firstAvailable is the lookup that every resolver shares, and parsePositiveInt turns
 * count and hour text into integers. The instance methods then read the stored strings as a VAST
 * tag URL and as on/off switches.
 */
package com.app.item;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain mutable holder. Nothing is validated after construction, so values set through the
 * setters skip the trimming, the alias lookup and the positive-number checks that fromJson
 * applies.
 */
public class PlayerSettings {

    /**
     * These ad fields are filled by plain optString calls, so unlike the resolved fields below
     * they are not trimmed, and a JSON null can arrive as the text "null".
     */
    private String playerDefaultAds = "";
    private String vastType = "";
    private String vastUrl = "";
    private String adOnOff = "";
    private String adUrl = "";
    private String adVideoType = "";
    private String adVideoUrl = "";

    /**
     * Stored as raw text and read through isRewardUnlockEnabled. The empty default counts as
     * enabled there.
     */
    private String rewardUnlockOnOff = "";
    /**
     * Starts at 1, the same fallback that resolveRewardUnlockAdsCount passes to parsePositiveInt,
     * so an object built from null JSON and one built from JSON without these keys agree.
     */
    private int rewardUnlockAdsCount = 1;
    /**
     * Starts at 1, matching the fallback in resolveRewardUnlockHours.
     */
    private int rewardUnlockHours = 1;
    private String rewardPanelTitle = "";
    private String rewardPanelSubtitle = "";
    private String rewardBenefitsText = "";
    private String rewardOrText = "";
    private String rewardContentTitle = "";
    private String rewardContentDescriptionTemplate = "";
    private String rewardPlatformTitle = "";
    private String rewardPlatformDescriptionTemplate = "";
    private String rewardWatchButtonText = "";
    private String rewardWatchPlatformButtonText = "";
    private String rewardCloseButtonText = "";
    private String rewardSuccessTitle = "";
    private String rewardSuccessMessageTemplate = "";
    private String rewardSuccessPlatformTitle = "";
    private String rewardSuccessPlatformMessageTemplate = "";

    /**
     * Read through isWelcomeTrialEnabled, where an empty value means enabled.
     */
    private String welcomeTrialOnOff = "";
    /**
     * Starts at 4, the same fallback resolveWelcomeTrialHours uses, so missing and unusable hour
     * values both end up as 4.
     */
    private int welcomeTrialHours = 4;
    private String welcomeTrialTitle = "";
    private String welcomeTrialMessageTemplate = "";
    private String welcomeTrialButtonText = "";
    private String membershipExpiredTitle = "";
    private String membershipExpiredMessageTemplate = "";
    private String membershipExpiredButtonText = "";

    /**
     * Both flags start as the text "true". resolveFeatureFlag also returns "true" when no key is
     * found, so these features stay on unless the JSON turns them off.
     */
    private String autoNextEpisodeApp = "true";
    private String resumePlaybackApp = "true";

    /**
     * Reads every field in one pass. Each resolver gets the same root object and reads its nested
     * sections itself, so the order of these assignments does not matter.
     */
    public static PlayerSettings fromJson(JSONObject jsonObject) {
        PlayerSettings item = new PlayerSettings();
        // A null input gives an object with only the field defaults: empty strings, counts and
        // hours of 1, trial hours of 4, and both feature flags set to "true".
        if (jsonObject == null) {
            return item;
        }

        // The basic ad keys have no aliases. Missing keys become empty strings through the
        // optString fallback.
        item.playerDefaultAds = jsonObject.optString("player_default_ads", "");
        item.vastType = jsonObject.optString("vast_type", "");
        item.vastUrl = jsonObject.optString("vast_url", "");
        item.adOnOff = jsonObject.optString("ad_on_off", "");
        item.adUrl = jsonObject.optString("ad_url", "");
        item.adVideoType = jsonObject.optString("ad_video_type", "");
        item.adVideoUrl = jsonObject.optString("ad_video_url", "");

        // The reward resolvers below never return null. The string ones return "" when nothing
        // matches, and the int ones return a positive value.
        item.rewardUnlockOnOff = resolveRewardUnlockOnOff(jsonObject);
        item.rewardUnlockAdsCount = resolveRewardUnlockAdsCount(jsonObject);
        item.rewardUnlockHours = resolveRewardUnlockHours(jsonObject);
        item.rewardPanelTitle = resolveRewardPanelTitle(jsonObject);
        item.rewardPanelSubtitle = resolveRewardPanelSubtitle(jsonObject);
        item.rewardBenefitsText = resolveRewardBenefitsText(jsonObject);
        item.rewardOrText = resolveRewardOrText(jsonObject);
        item.rewardContentTitle = resolveRewardContentTitle(jsonObject);
        item.rewardContentDescriptionTemplate = resolveRewardContentDescriptionTemplate(jsonObject);
        item.rewardPlatformTitle = resolveRewardPlatformTitle(jsonObject);
        item.rewardPlatformDescriptionTemplate = resolveRewardPlatformDescriptionTemplate(jsonObject);
        item.rewardWatchButtonText = resolveRewardWatchButtonText(jsonObject);
        item.rewardWatchPlatformButtonText = resolveRewardWatchPlatformButtonText(jsonObject);
        item.rewardCloseButtonText = resolveRewardCloseButtonText(jsonObject);
        item.rewardSuccessTitle = resolveRewardSuccessTitle(jsonObject);
        item.rewardSuccessMessageTemplate = resolveRewardSuccessMessageTemplate(jsonObject);
        item.rewardSuccessPlatformTitle = resolveRewardSuccessPlatformTitle(jsonObject);
        item.rewardSuccessPlatformMessageTemplate = resolveRewardSuccessPlatformMessageTemplate(jsonObject);

        item.welcomeTrialOnOff = resolveWelcomeTrialOnOff(jsonObject);
        item.welcomeTrialHours = resolveWelcomeTrialHours(jsonObject);
        item.welcomeTrialTitle = resolveWelcomeTrialTitle(jsonObject);
        item.welcomeTrialMessageTemplate = resolveWelcomeTrialMessageTemplate(jsonObject);
        item.welcomeTrialButtonText = resolveWelcomeTrialButtonText(jsonObject);
        item.membershipExpiredTitle = resolveMembershipExpiredTitle(jsonObject);
        item.membershipExpiredMessageTemplate = resolveMembershipExpiredMessageTemplate(jsonObject);
        item.membershipExpiredButtonText = resolveMembershipExpiredButtonText(jsonObject);
        // The four keys are tried in order, at the top level first and then inside
        // "feature_flags". For example, with no top-level key and
        // {"feature_flags":{"auto_next_episode":"off"}}, the stored value is "off", which
        // isAutoNextEpisodeAppEnabled reads as false.
        item.autoNextEpisodeApp = resolveFeatureFlag(jsonObject,
                "auto_next_episode_app",
                "feature_auto_next_episode_app",
                "auto_next_episode",
                "feature_auto_next_episode");
        item.resumePlaybackApp = resolveFeatureFlag(jsonObject,
                "resume_playback_app",
                "feature_resume_playback_app",
                "resume_playback",
                "feature_resume_playback");
        return item;
    }

    /**
     * Returns the first key whose value is usable, in the order given. A later alias only counts
     * when every earlier one is missing or blank. A null object returns "". That lets callers pass
     * an optJSONObject result directly, since it may be null when a section is absent or is not an
     * object.
     */
    private static String firstAvailable(JSONObject jsonObject, String... keys) {
        if (jsonObject == null) {
            return "";
        }
        for (String key : keys) {
            // optString also turns numbers and booleans into text, so a JSON 2 or true comes back
            // as "2" or "true". Trimming makes a value of spaces count as absent.
            String value = jsonObject.optString(key, "").trim();
            // A JSON null can surface as the text "null". It is skipped, in any letter case, so
            // the next alias gets a chance instead of storing the word null.
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Unlike the other string resolvers, this one never returns an empty string. When neither the
     * root nor "feature_flags" has a usable value, the flag defaults to "true".
     */
    private static String resolveFeatureFlag(JSONObject jsonObject, String... keys) {
        String flagValue = firstAvailable(jsonObject, keys);
        if (!TextUtils.isEmpty(flagValue)) {
            return flagValue;
        }
        // jsonObject is not checked for null here. The only callers are in fromJson, after its
        // null check.
        flagValue = firstAvailable(jsonObject.optJSONObject("feature_flags"), keys);
        return TextUtils.isEmpty(flagValue) ? "true" : flagValue;
    }

    /**
     * Maps the usual on words (1, true, on, yes, enabled) and off words (0, false, off, no,
     * disabled) to a boolean. The words are case-insensitive except the digits, and the value is
     * trimmed first. Anything else, such as "maybe" or "2", returns defaultValue, as does empty or
     * null input.
     */
    private static boolean parseEnabledFlag(String flagValue, boolean defaultValue) {
        if (TextUtils.isEmpty(flagValue)) {
            return defaultValue;
        }
        String value = flagValue.trim();
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)
                || "no".equalsIgnoreCase(value) || "disabled".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Three tiers, each tried only if the one before gave nothing usable: top-level aliases, then
     * the "reward_sync" object, then the ads entry from extractAdsInfo. Returns "" when all three
     * are empty, and isRewardUnlockEnabled treats that as enabled.
     */
    private static String resolveRewardUnlockOnOff(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "reward_unlock_on_off",
                "reward_ads_on_off",
                "reward_ad_on_off",
                "watch_ad_unlock_on_off",
                "ad_unlock_on_off",
                "reward_enabled");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = firstAvailable(jsonObject.optJSONObject("reward_sync"),
                "enabled",
                "reward_enabled",
                "reward_unlock_on_off");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // This is the last tier, so its result is returned as it is, including "" when the ads
        // entry is missing or lacks the keys.
        return firstAvailable(extractAdsInfo(jsonObject),
                "reward_unlock_on_off",
                "reward_ads_on_off",
                "reward_enabled");
    }

    /**
     * Follows the same three tiers as the on/off resolver. A tier is chosen as soon as it has any
     * non-empty text, before parsing. So a top-level "abc" or "0" gives 1 and does not fall
     * through to "reward_sync".
     */
    private static int resolveRewardUnlockAdsCount(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "reward_unlock_ads_count",
                "reward_ads_count",
                "unlock_ads_count",
                "watch_ad_count",
                "reward_ads_required");
        if (!TextUtils.isEmpty(value)) {
            return parsePositiveInt(value, 1);
        }
        value = firstAvailable(jsonObject.optJSONObject("reward_sync"),
                "ads_required",
                "reward_ads_required",
                "reward_unlock_ads_count");
        if (!TextUtils.isEmpty(value)) {
            return parsePositiveInt(value, 1);
        }
        // extractAdsInfo may return null. firstAvailable then yields "", and parsePositiveInt
        // turns that into 1.
        return parsePositiveInt(firstAvailable(extractAdsInfo(jsonObject),
                "reward_ads_count",
                "reward_unlock_ads_count",
                "reward_ads_required"), 1);
    }

    /**
     * The same tier and fallback rules as the ads count. For example, a top-level "reward_hours"
     * of "2.6" becomes 3, while "-5" becomes 1.
     */
    private static int resolveRewardUnlockHours(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "reward_unlock_hours",
                "unlock_hours",
                "ad_unlock_hours",
                "reward_hours",
                "unlock_duration_hours");
        if (!TextUtils.isEmpty(value)) {
            return parsePositiveInt(value, 1);
        }
        value = firstAvailable(jsonObject.optJSONObject("reward_sync"),
                "hours",
                "reward_hours",
                "reward_unlock_hours");
        if (!TextUtils.isEmpty(value)) {
            return parsePositiveInt(value, 1);
        }
        return parsePositiveInt(firstAvailable(extractAdsInfo(jsonObject),
                "reward_unlock_hours",
                "reward_hours",
                "unlock_duration_hours"), 1);
    }

    /**
     * The reward text resolvers from here on use two tiers: top-level aliases, then the
     * same-purpose keys inside "reward_sync". They return "" when neither tier has text. They have
     * no "ads_list" tier.
     */
    private static String resolveRewardPanelTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_panel_title", "reward_unlock_title", "reward_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "panel_title", "title");
    }

    private static String resolveRewardPanelSubtitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_panel_subtitle", "reward_unlock_subtitle", "reward_subtitle");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "panel_subtitle", "subtitle");
    }

    private static String resolveRewardBenefitsText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_benefits_text", "reward_unlock_benefits", "reward_benefits");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "benefits_text", "benefits");
    }

    /**
     * Only one alias in each tier, so a missing "reward_or_text" and "reward_panel_or" leaves only
     * "reward_sync"."or_text".
     */
    private static String resolveRewardOrText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_or_text", "reward_panel_or");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "or_text");
    }

    private static String resolveRewardContentTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_content_title", "reward_unlock_content_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "content_title");
    }

    private static String resolveRewardContentDescriptionTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_content_description", "reward_unlock_description", "reward_description");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "content_description", "description");
    }

    private static String resolveRewardPlatformTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_platform_title", "reward_unlock_platform_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "platform_title");
    }

    private static String resolveRewardPlatformDescriptionTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_platform_description", "reward_unlock_description_platform");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "platform_description");
    }

    private static String resolveRewardWatchButtonText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_watch_button_text", "watch_ad_unlock_text");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "watch_button_text");
    }

    private static String resolveRewardWatchPlatformButtonText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_watch_platform_button_text", "watch_ad_unlock_platform_text");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "watch_platform_button_text");
    }

    private static String resolveRewardCloseButtonText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_close_button_text", "reward_close_text");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "close_button_text");
    }

    private static String resolveRewardSuccessTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_success_title", "reward_unlock_success_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "success_title");
    }

    private static String resolveRewardSuccessMessageTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_success_message", "reward_unlock_success_message");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "success_message");
    }

    private static String resolveRewardSuccessPlatformTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_success_title_platform", "reward_unlock_success_title_platform");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "success_platform_title");
    }

    private static String resolveRewardSuccessPlatformMessageTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject, "reward_success_message_platform", "reward_unlock_success_message_platform");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("reward_sync"), "success_platform_message");
    }

    /**
     * Welcome trial values use the "welcome_trial" object as their nested tier. The empty result
     * reaches isWelcomeTrialEnabled, which reads it as enabled.
     */
    private static String resolveWelcomeTrialOnOff(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "welcome_trial_on_off",
                "welcome_trial_enabled",
                "new_user_trial_on_off",
                "new_user_trial_enabled",
                "first_access_trial_on_off",
                "signup_trial_on_off",
                "signup_trial_enabled");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // The nested "status" is tried after "enabled" and "on_off". Whatever text it holds is
        // then judged by the same word list in isWelcomeTrialEnabled.
        return firstAvailable(jsonObject.optJSONObject("welcome_trial"), "enabled", "on_off", "status");
    }

    /**
     * Any non-empty top-level alias decides the result, even if it can't be parsed. For example,
     * "trial_hours":"abc" gives 4 without reading "welcome_trial"."hours".
     */
    private static int resolveWelcomeTrialHours(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "welcome_trial_hours",
                "new_user_trial_hours",
                "first_access_trial_hours",
                "signup_trial_hours",
                "trial_hours");
        if (!TextUtils.isEmpty(value)) {
            return parsePositiveInt(value, 4);
        }
        // The nested lookup is parsed directly, so a missing "welcome_trial" object also ends at
        // the fallback of 4.
        return parsePositiveInt(firstAvailable(jsonObject.optJSONObject("welcome_trial"), "hours", "duration_hours"), 4);
    }

    private static String resolveWelcomeTrialTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "welcome_trial_title",
                "new_user_trial_title",
                "signup_trial_title",
                "first_access_trial_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("welcome_trial"), "title");
    }

    private static String resolveWelcomeTrialMessageTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "welcome_trial_message",
                "new_user_trial_message",
                "signup_trial_message",
                "first_access_trial_message",
                "welcome_trial_description");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("welcome_trial"), "message", "description");
    }

    private static String resolveWelcomeTrialButtonText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "welcome_trial_button_text",
                "new_user_trial_button_text",
                "signup_trial_button_text");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("welcome_trial"), "button_text", "cta");
    }

    /**
     * The membership-expired texts use the "membership_expired" object as their nested tier. The
     * button text there also accepts "cta" as a second choice.
     */
    private static String resolveMembershipExpiredTitle(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "membership_expired_title",
                "plan_expired_title",
                "trial_expired_title",
                "subscription_expired_title");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("membership_expired"), "title");
    }

    private static String resolveMembershipExpiredMessageTemplate(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "membership_expired_message",
                "plan_expired_message",
                "trial_expired_message",
                "subscription_expired_message");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("membership_expired"), "message", "description");
    }

    private static String resolveMembershipExpiredButtonText(JSONObject jsonObject) {
        String value = firstAvailable(jsonObject,
                "membership_expired_button_text",
                "plan_expired_button_text",
                "trial_expired_button_text",
                "subscription_expired_button_text");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return firstAvailable(jsonObject.optJSONObject("membership_expired"), "button_text", "cta");
    }

    /**
     * Picks the object that holds the reward values inside an ads list. Only the first element of
     * "ads_list" is used. Its "ads_info" object is preferred, and the element itself is used when
     * that is absent. Returns null when the list is missing or empty, or when its first element is
     * not an object.
     */
    private static JSONObject extractAdsInfo(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONArray adsList = jsonObject.optJSONArray("ads_list");
        if (adsList == null || adsList.length() == 0) {
            return null;
        }
        // optJSONObject returns null for a first element that is a string or number, so such a
        // list gives no ads tier rather than an exception.
        JSONObject adsItem = adsList.optJSONObject(0);
        if (adsItem == null) {
            return null;
        }
        JSONObject adsInfo = adsItem.optJSONObject("ads_info");
        return adsInfo != null ? adsInfo : adsItem;
    }

    /**
     * Accepts decimal text and rounds it half up. For example, "2.5" becomes 3, "0.4" rounds to 0
     * and so returns fallback, and "-1" returns fallback. Text that won't parse also returns
     * fallback, because the exception is caught.
     */
    private static int parsePositiveInt(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            // Math.round on a double gives a long, and the int cast keeps only the low 32 bits.
            // "3000000000" wraps to a negative number and so returns fallback, while "5000000000"
            // wraps to 705032704 and is returned. "NaN" rounds to 0 and returns fallback.
            int parsed = (int) Math.round(Double.parseDouble(value.trim()));
            return parsed > 0 ? parsed : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first usable VAST URL. vastUrl is used when playerDefaultAds is "Vast" in any
     * case. Otherwise adVideoUrl is used when adVideoType is "Vast". Returns "" when neither pair
     * matches or the matching URL is empty. vastType plays no part in the choice.
     */
    public String resolveVastTagUrl() {
        if ("Vast".equalsIgnoreCase(playerDefaultAds) && !TextUtils.isEmpty(vastUrl)) {
            return vastUrl;
        }
        // Reached only when the first pair fails. For example, playerDefaultAds "Vast" with an
        // empty vastUrl still falls through to the ad video pair.
        if ("Vast".equalsIgnoreCase(adVideoType) && !TextUtils.isEmpty(adVideoUrl)) {
            return adVideoUrl;
        }
        return "";
    }

    /**
     * True exactly when resolveVastTagUrl finds a non-empty URL, so the two never disagree.
     */
    public boolean isVastEnabled() {
        return !TextUtils.isEmpty(resolveVastTagUrl());
    }

    /**
     * An empty or null value counts as enabled.
     */
    public boolean isRewardUnlockEnabled() {
        if (TextUtils.isEmpty(rewardUnlockOnOff)) {
            return true;
        }
        String value = rewardUnlockOnOff.trim();
        // Only 1, true, on and yes count as on here, compared after trimming. Any other non-empty
        // text, including "enabled", "0" or "off", gives false. This is stricter than
        // parseEnabledFlag, which falls back to true for unknown words.
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * Uses the same rule as isRewardUnlockEnabled, applied to the welcome trial value: empty or
     * null means enabled, and only 1, true, on or yes means on otherwise.
     */
    public boolean isWelcomeTrialEnabled() {
        if (TextUtils.isEmpty(welcomeTrialOnOff)) {
            return true;
        }
        String value = welcomeTrialOnOff.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * Null, empty and unknown values all give true, since the default passed in is true. Only a
     * recognised off word turns the feature off.
     */
    public boolean isAutoNextEpisodeAppEnabled() {
        return parseEnabledFlag(autoNextEpisodeApp, true);
    }

    /**
     * Same reading as the auto-next flag. For example, a stored "disabled" gives false and "later"
     * gives true.
     */
    public boolean isResumePlaybackAppEnabled() {
        return parseEnabledFlag(resumePlaybackApp, true);
    }

    /**
     * The getters return the stored text as it is. The is-methods above are where the on/off and
     * VAST meanings are applied.
     */
    public String getPlayerDefaultAds() {
        return playerDefaultAds;
    }

    public void setPlayerDefaultAds(String playerDefaultAds) {
        this.playerDefaultAds = playerDefaultAds;
    }

    public String getVastType() {
        return vastType;
    }

    public void setVastType(String vastType) {
        this.vastType = vastType;
    }

    public String getVastUrl() {
        return vastUrl;
    }

    public void setVastUrl(String vastUrl) {
        this.vastUrl = vastUrl;
    }

    public String getAdOnOff() {
        return adOnOff;
    }

    public void setAdOnOff(String adOnOff) {
        this.adOnOff = adOnOff;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getAdVideoType() {
        return adVideoType;
    }

    public void setAdVideoType(String adVideoType) {
        this.adVideoType = adVideoType;
    }

    public String getAdVideoUrl() {
        return adVideoUrl;
    }

    public void setAdVideoUrl(String adVideoUrl) {
        this.adVideoUrl = adVideoUrl;
    }

    /**
     * This returns the raw switch text, which may be "". Callers that need a decision should use
     * isRewardUnlockEnabled, where "" means enabled.
     */
    public String getRewardUnlockOnOff() {
        return rewardUnlockOnOff;
    }

    public void setRewardUnlockOnOff(String rewardUnlockOnOff) {
        this.rewardUnlockOnOff = rewardUnlockOnOff;
    }

    public String getAutoNextEpisodeApp() {
        return autoNextEpisodeApp;
    }

    public void setAutoNextEpisodeApp(String autoNextEpisodeApp) {
        this.autoNextEpisodeApp = autoNextEpisodeApp;
    }

    public String getResumePlaybackApp() {
        return resumePlaybackApp;
    }

    public void setResumePlaybackApp(String resumePlaybackApp) {
        this.resumePlaybackApp = resumePlaybackApp;
    }

    public int getRewardUnlockAdsCount() {
        return rewardUnlockAdsCount;
    }

    /**
     * Accepts zero or negative values without the positive check that parsePositiveInt applies
     * during fromJson.
     */
    public void setRewardUnlockAdsCount(int rewardUnlockAdsCount) {
        this.rewardUnlockAdsCount = rewardUnlockAdsCount;
    }

    public int getRewardUnlockHours() {
        return rewardUnlockHours;
    }

    public void setRewardUnlockHours(int rewardUnlockHours) {
        this.rewardUnlockHours = rewardUnlockHours;
    }

    public String getRewardPanelTitle() {
        return rewardPanelTitle;
    }

    public void setRewardPanelTitle(String rewardPanelTitle) {
        this.rewardPanelTitle = rewardPanelTitle;
    }

    public String getRewardPanelSubtitle() {
        return rewardPanelSubtitle;
    }

    public void setRewardPanelSubtitle(String rewardPanelSubtitle) {
        this.rewardPanelSubtitle = rewardPanelSubtitle;
    }

    public String getRewardBenefitsText() {
        return rewardBenefitsText;
    }

    public void setRewardBenefitsText(String rewardBenefitsText) {
        this.rewardBenefitsText = rewardBenefitsText;
    }

    public String getRewardOrText() {
        return rewardOrText;
    }

    public void setRewardOrText(String rewardOrText) {
        this.rewardOrText = rewardOrText;
    }

    public String getRewardContentTitle() {
        return rewardContentTitle;
    }

    public void setRewardContentTitle(String rewardContentTitle) {
        this.rewardContentTitle = rewardContentTitle;
    }

    public String getRewardContentDescriptionTemplate() {
        return rewardContentDescriptionTemplate;
    }

    public void setRewardContentDescriptionTemplate(String rewardContentDescriptionTemplate) {
        this.rewardContentDescriptionTemplate = rewardContentDescriptionTemplate;
    }

    public String getRewardPlatformTitle() {
        return rewardPlatformTitle;
    }

    public void setRewardPlatformTitle(String rewardPlatformTitle) {
        this.rewardPlatformTitle = rewardPlatformTitle;
    }

    public String getRewardPlatformDescriptionTemplate() {
        return rewardPlatformDescriptionTemplate;
    }

    public void setRewardPlatformDescriptionTemplate(String rewardPlatformDescriptionTemplate) {
        this.rewardPlatformDescriptionTemplate = rewardPlatformDescriptionTemplate;
    }

    public String getRewardWatchButtonText() {
        return rewardWatchButtonText;
    }

    public void setRewardWatchButtonText(String rewardWatchButtonText) {
        this.rewardWatchButtonText = rewardWatchButtonText;
    }

    public String getRewardWatchPlatformButtonText() {
        return rewardWatchPlatformButtonText;
    }

    public void setRewardWatchPlatformButtonText(String rewardWatchPlatformButtonText) {
        this.rewardWatchPlatformButtonText = rewardWatchPlatformButtonText;
    }

    public String getRewardCloseButtonText() {
        return rewardCloseButtonText;
    }

    public void setRewardCloseButtonText(String rewardCloseButtonText) {
        this.rewardCloseButtonText = rewardCloseButtonText;
    }

    public String getRewardSuccessTitle() {
        return rewardSuccessTitle;
    }

    public void setRewardSuccessTitle(String rewardSuccessTitle) {
        this.rewardSuccessTitle = rewardSuccessTitle;
    }

    public String getRewardSuccessMessageTemplate() {
        return rewardSuccessMessageTemplate;
    }

    public void setRewardSuccessMessageTemplate(String rewardSuccessMessageTemplate) {
        this.rewardSuccessMessageTemplate = rewardSuccessMessageTemplate;
    }

    public String getRewardSuccessPlatformTitle() {
        return rewardSuccessPlatformTitle;
    }

    public void setRewardSuccessPlatformTitle(String rewardSuccessPlatformTitle) {
        this.rewardSuccessPlatformTitle = rewardSuccessPlatformTitle;
    }

    public String getRewardSuccessPlatformMessageTemplate() {
        return rewardSuccessPlatformMessageTemplate;
    }

    public void setRewardSuccessPlatformMessageTemplate(String rewardSuccessPlatformMessageTemplate) {
        this.rewardSuccessPlatformMessageTemplate = rewardSuccessPlatformMessageTemplate;
    }

    public String getWelcomeTrialOnOff() {
        return welcomeTrialOnOff;
    }

    public void setWelcomeTrialOnOff(String welcomeTrialOnOff) {
        this.welcomeTrialOnOff = welcomeTrialOnOff;
    }

    public int getWelcomeTrialHours() {
        return welcomeTrialHours;
    }

    /**
     * Like the reward setters, this skips the positive-value fallback of 4 that
     * resolveWelcomeTrialHours enforces.
     */
    public void setWelcomeTrialHours(int welcomeTrialHours) {
        this.welcomeTrialHours = welcomeTrialHours;
    }

    public String getWelcomeTrialTitle() {
        return welcomeTrialTitle;
    }

    public void setWelcomeTrialTitle(String welcomeTrialTitle) {
        this.welcomeTrialTitle = welcomeTrialTitle;
    }

    public String getWelcomeTrialMessageTemplate() {
        return welcomeTrialMessageTemplate;
    }

    public void setWelcomeTrialMessageTemplate(String welcomeTrialMessageTemplate) {
        this.welcomeTrialMessageTemplate = welcomeTrialMessageTemplate;
    }

    public String getWelcomeTrialButtonText() {
        return welcomeTrialButtonText;
    }

    public void setWelcomeTrialButtonText(String welcomeTrialButtonText) {
        this.welcomeTrialButtonText = welcomeTrialButtonText;
    }

    public String getMembershipExpiredTitle() {
        return membershipExpiredTitle;
    }

    public void setMembershipExpiredTitle(String membershipExpiredTitle) {
        this.membershipExpiredTitle = membershipExpiredTitle;
    }

    public String getMembershipExpiredMessageTemplate() {
        return membershipExpiredMessageTemplate;
    }

    public void setMembershipExpiredMessageTemplate(String membershipExpiredMessageTemplate) {
        this.membershipExpiredMessageTemplate = membershipExpiredMessageTemplate;
    }

    public String getMembershipExpiredButtonText() {
        return membershipExpiredButtonText;
    }

    public void setMembershipExpiredButtonText(String membershipExpiredButtonText) {
        this.membershipExpiredButtonText = membershipExpiredButtonText;
    }
}
