/*
 * Sends the user somewhere to make a purchase. openPurchaseFlow reads the redirect type from the
 * application, turns the matching configured contact into a URL and opens it with an ACTION_VIEW
 * intent. If no URL can be built, it opens PlanActivity instead. The WhatsApp, Telegram and custom
 * builders each return an empty string for unusable input, and that empty string is what triggers
 * the fallback.
 */
package com.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.truefutv.MyApplication;
import com.app.truefutv.PlanActivity;
import com.app.truefutv.R;

public final class PurchaseRedirectHelper {

    /**
     * Private constructor, because the class only holds static helpers.
     */
    private PurchaseRedirectHelper() {
    }

    public static void openPurchaseFlow(Activity activity, MyApplication myApplication) {
        // Without an item name, WhatsApp links carry no prefilled text.
        openPurchaseFlow(activity, myApplication, "");
    }

    public static void openPurchaseFlow(Activity activity, MyApplication myApplication, String itemName) {
        // Null arguments make the call a silent no-op; neither a link nor PlanActivity is opened.
        if (activity == null || myApplication == null) {
            return;
        }

        String redirectType = myApplication.getPurchaseRedirectType();
        String redirectUrl = resolveTargetUrl(myApplication, redirectType, itemName);
        if (!TextUtils.isEmpty(redirectUrl)) {
            openExternalLink(activity, redirectUrl);
            return;
        }

        activity.startActivity(new Intent(activity, PlanActivity.class));
    }

    private static String resolveTargetUrl(MyApplication myApplication, String redirectType, String itemName) {
        // Matching ignores case and surrounding spaces, so " WhatsApp" selects the WhatsApp case.
        String safeType = redirectType == null ? "" : redirectType.trim().toLowerCase();
        // The item name is URL-encoded for the query string, e.g. "Gold Plan" becomes
        // "Gold%20Plan".
        String encodedItemName = Uri.encode(TextUtils.isEmpty(itemName) ? "" : itemName);

        switch (safeType) {
            case "whatsapp":
                return buildWhatsAppUrl(myApplication.getPurchaseRedirectWhatsapp(), encodedItemName);
            case "telegram":
                return buildTelegramUrl(myApplication.getPurchaseRedirectTelegram());
            case "custom":
                return normalizeWebsite(myApplication.getPurchaseRedirectCustomUrl());
            // An unknown or empty type yields no URL, which sends the caller to PlanActivity.
            default:
                return "";
        }
    }

    private static String buildWhatsAppUrl(String input, String encodedItemName) {
        String source = input == null ? "" : input.trim();
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        // A full http(s) URL is used as given, so no item text is appended to it.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return source;
        }

        String valueForUrl = source.replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(valueForUrl)) {
            return "";
        }
        String text = "";
        if (!TextUtils.isEmpty(encodedItemName)) {
            text = "?text=" + encodedItemName;
        }
        return "https://wa.me/" + valueForUrl + text;
    }

    private static String buildTelegramUrl(String input) {
        String value = input == null ? "" : input.trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        if (value.startsWith("@")) {
            value = value.substring(1);
        }
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return "https://t.me/" + value;
    }

    private static String normalizeWebsite(String input) {
        String value = input == null ? "" : input.trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        // A bare host such as "example.com" is given an https scheme.
        return "https://" + value;
    }

    private static void openExternalLink(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
        }
    }
}
