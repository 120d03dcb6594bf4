/*
 * Builds a request signature object. Each instance takes an eight-character random salt and stores
 * the lowercase hex MD5 of a fixed secret joined with that salt. Gson serializes both values as
 * "salt" and "sign". A static helper Base64-encodes a string without line breaks.
 */
package com.app.util;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class API {

    @SerializedName("salt")
    private String salt;
    @SerializedName("sign")
    private String sign;

    public API(){
     salt = buildSalt();
     sign = md5("API_SECRET_PLACEHOLDER" + salt);
    }

    private String buildSalt() {
        // A UUID string is 36 characters with four dashes, so 32 hex characters remain and the
        // fallback below is not reached.
        String raw = UUID.randomUUID().toString().replace("-", "");
        if (raw.length() < 8) {
            raw = String.format(Locale.US, "%08d", Math.abs(raw.hashCode()));
        }
        return raw.substring(0, 8);
    }

    private String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Hex formatting of a negative byte adds 256 first, so each of the 16 digest bytes
                // gives two digits, for 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, which leaves sign null.
        return null;
    }

    public static String toBase64(String url) {
        byte[] data = Base64.encode(url.getBytes(), Base64.NO_WRAP);
        return new String(data);
    }
}
