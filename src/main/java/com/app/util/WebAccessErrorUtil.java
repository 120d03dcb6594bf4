/*
 * Helps detect and display web access errors. shouldInspectUrl filters out pages not worth
 * checking, and resolveStatusCode maps page text to 403, 404 or 0 by phrase matching.
 * sanitizeJavascriptResult unwraps a quoted, escaped script result before that matching.
 * buildErrorHtml renders a standalone error page for the chosen code.
 */
package com.app.util;

import android.content.Context;
import android.text.TextUtils;

import com.app.truefutv.R;

public final class WebAccessErrorUtil {

    public static final int STATUS_FORBIDDEN = 403;
    public static final int STATUS_NOT_FOUND = 404;

    private WebAccessErrorUtil() {
    }

    /**
     * The about, data and javascript schemes and the plain-http localhost root are excluded. Any
     * other non-empty value, including other schemes, is inspected.
     */
    public static boolean shouldInspectUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String normalized = url.trim().toLowerCase();
        return !normalized.startsWith("about:")
                && !normalized.startsWith("data:")
                && !normalized.startsWith("javascript:")
                && !normalized.startsWith("http://localhost/");
    }

    /**
     * Returns 0 for null, blank or unmatched text. Matching is a lower-cased substring search, and
     * forbidden phrases are tested first, so text holding both "access denied" and "not found"
     * yields 403.
     */
    public static int resolveStatusCode(CharSequence signal) {
        if (signal == null) {
            return 0;
        }

        String value = signal.toString().trim().toLowerCase();
        if (value.isEmpty()) {
            return 0;
        }

        if (containsAny(
                value,
                "admin restricted",
                "admin_restricted",
                "403 forbidden",
                "forbidden",
                "access forbidden",
                "web access disabled",
                "web access is disabled",
                "acesso web desativado",
            "acesso desativado",
            "access denied"
        )) {
            return STATUS_FORBIDDEN;
        }

        if (containsAny(
            value,
            "404 not found",
            "not found",
            "page not found",
            "conteudo nao encontrado",
            "conteúdo não encontrado"
        )) {
            return STATUS_NOT_FOUND;
        }

        return 0;
    }

    /**
     * Strips one pair of surrounding quotes and turns escaped newline, tab and carriage-return
     * sequences into spaces. It unescapes quotes before backslashes. A lone quote character stays
     * as is, since the length check needs two characters.
     */
    public static String sanitizeJavascriptResult(String raw) {
        if (raw == null) {
            return "";
        }

        String value = raw;
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        }

        return value
                .replace("\\n", " ")
                .replace("\\t", " ")
                .replace("\\r", " ")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .trim();
    }

    /**
     * Any code other than 403 gets the not-found title and the message from string resources,
     * while the number shown is the code passed in.
     */
    public static String buildErrorHtml(Context context, int statusCode) {
        boolean forbidden = statusCode == STATUS_FORBIDDEN;
        String title = forbidden ? "403 Forbidden" : "404 Not Found";
        String message = forbidden
                ? context.getString(R.string.web_error_forbidden_message)
                : context.getString(R.string.web_error_not_found_message);

        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'/>"
                + "<style>"
                + "html,body{margin:0;padding:0;background:#000;color:#fff;font-family:sans-serif;height:100%;}"
                + "body{display:flex;align-items:center;justify-content:center;}"
                + ".card{width:100%;max-width:680px;padding:32px 24px;text-align:center;}"
                + ".code{font-size:56px;font-weight:700;letter-spacing:.04em;color:#a855f7;}"
                + ".title{margin-top:10px;font-size:28px;font-weight:600;}"
                + ".msg{margin-top:12px;font-size:15px;line-height:1.6;color:rgba(255,255,255,.74);}"
                + ".line{width:72px;height:3px;border-radius:2px;margin:22px auto 0;background:linear-gradient(90deg,#7b2cff,#b794f6);}"
                + "</style></head><body><div class='card'>"
                + "<div class='code'>" + statusCode + "</div>"
                + "<div class='title'>" + title + "</div>"
                + "<div class='msg'>" + message + "</div>"
                + "<div class='line'></div>"
                + "</div></body></html>";
    }

    /**
     * Empty tokens are ignored so they cannot match every input.
     */
    private static boolean containsAny(String source, String... tokens) {
        for (String token : tokens) {
            if (!TextUtils.isEmpty(token) && source.contains(token)) {
                return true;
            }
        }
        return false;
    }
}
