package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.util.API;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a new user's steps through the app's own account screens, against the backend
 * stand-in, and requests as another phone of the same user would send them.
 */
final class Accounts {

    static final long WAIT_MS = 20_000;
    private static final AtomicLong SEQUENCE = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    private Accounts() {
    }

    static String newEmail(String tag) {
        return tag + SEQUENCE.incrementAndGet() + "@example.com";
    }

    static String newPhone() {
        return "+55 21 9" + String.format("%08d", SEQUENCE.incrementAndGet() % 100_000_000L);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the activity starts another one and returns that intent. */
    static Intent nextStarted(Activity activity) {
        assertTrue("no next screen", TestBackend.idleUntil(
                () -> shadowOf(activity).peekNextStartedActivity() != null, WAIT_MS));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper with its clock moving on (timers, layout) until done holds. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Fills in and sends the sign-up form; returns the screen it opens next. */
    static Intent signUp(String name, String email, String phone, String password) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(activity, R.id.editText_name, name);
        type(activity, R.id.editText_email, email);
        type(activity, R.id.editText_phone, phone);
        type(activity, R.id.editText_password, password);
        type(activity, R.id.editText_confirm_password, password);
        activity.findViewById(R.id.button_sign_up).performClick();
        return nextStarted(activity);
    }

    /**
     * Verifies the new account on the screen the intent opens, with the code the stand-in logged
     * for it; returns the screen shown after.
     */
    static Intent verifyAccount(Intent verificationIntent) {
        String userId = verificationIntent.getStringExtra("user_id");
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, verificationIntent)
                .setup().get();
        activity.findViewById(R.id.button_request_code).performClick();
        String logLine = "(user " + userId + ",";
        assertTrue("no code in the log", TestBackend.idleUntil(() -> ServerLog.lastCode(logLine) != null, WAIT_MS));
        type(activity, R.id.editText_verification_code, ServerLog.lastCode(logLine));
        activity.findViewById(R.id.button_verify_account).performClick();
        return nextStarted(activity);
    }

    /** A new account, signed up and verified through the app, so this device is signed in. */
    static void createVerifiedAccount(String name, String email, String phone, String password) {
        ServerLog.capture();
        Intent verification = signUp(name, email, phone, password);
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        Intent main = verifyAccount(verification);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** An API call as another phone sends it: returns the first item of the reply. */
    static JSONObject post(String url, JsonObject fields) throws Exception {
        JsonObject data = (JsonObject) new Gson().toJsonTree(new API());
        for (String key : fields.keySet()) {
            data.add(key, fields.get(key));
        }
        byte[] body = ("data=" + URLEncoder.encode(API.toBase64(data.toString()), "UTF-8"))
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        JSONObject reply = new JSONObject(read(connection));
        Object payload = reply.get("VIDEO_STREAMING_APP");
        return payload instanceof JSONObject ? (JSONObject) payload : reply.getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
    }

    /** A tester's phone-side step on the stand-in (its /stub/ hooks). */
    static JSONObject phoneStep(String hookWithQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestBackend.start() + "stub/" + hookWithQuery)
                .openConnection();
        connection.setRequestMethod("POST");
        return new JSONObject(read(connection));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }
}
