// Stand-in for the app's backend: accounts, sessions and devices, codes, QR login, watch list,
// playback progress and live chat.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Users {

    static final class User {
        String id;
        String name;
        String email;
        String phone;
        String image = "user_avatar.png";
        String passwordSalt;
        String passwordHash;
        boolean verified;
        String planId = "";
        long planExpiresAt;
        long createdAt;
        final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();
        final LinkedHashMap<String, Long> watchlist = new LinkedHashMap<>();
        final LinkedHashMap<String, Progress> progress = new LinkedHashMap<>();
    }

    static final class Device {
        String deviceId;
        String deviceName;
        String session;
        boolean active;
        long createdAt;
        long lastActiveAt;
    }

    static final class Progress {
        String type;
        String contentId;
        String showId = "";
        String seasonId = "";
        long positionMs;
        long durationMs;
        long updatedAt;

        int percent() {
            return durationMs <= 0 ? 0 : (int) Math.max(0, Math.min(100, Math.round(positionMs * 100.0 / durationMs)));
        }
    }

    private static final class Code {
        String code;
        String target;
        String channel;
        long sentAt;
        long expiresAt;
        int attempts;
    }

    private static final class QrSession {
        String token;
        String nonce;
        String deviceId;
        String key;
        long expiresAt;
        String state = "pending";
        String userId = "";
        String code = "";
    }

    private static final class ChatMessage {
        long id;
        String userId;
        String userName;
        String avatar;
        String text;
        long createdAt;
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private final LinkedHashMap<String, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final LinkedHashMap<String, QrSession> qrSessions = new LinkedHashMap<>();
    private final Map<String, List<ChatMessage>> chatRooms = new HashMap<>();
    private final Map<String, Map<String, Long>> chatPresence = new HashMap<>();
    private long nextUserId = 1;
    private long nextMessageId = 1;

    Users(BackendServer server, Path dataDir) throws IOException {
        this.server = server;
        for (JsonElement element : Json.read(dataDir.resolve("users.json")).getAsJsonArray()) {
            JsonObject seed = element.getAsJsonObject();
            User user = new User();
            user.id = Json.s(seed, "id");
            user.name = Json.s(seed, "name");
            user.email = Json.s(seed, "email").toLowerCase(Locale.ROOT);
            user.phone = Json.s(seed, "phone");
            user.verified = Json.b(seed, "verified");
            setPassword(user, Json.s(seed, "password"));
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, parseLong(user.id) + 1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Lookups used by the other parts

    User byId(String userId) {
        return userId == null || userId.isEmpty() ? null : users.get(userId);
    }

    private User byEmail(String email) {
        String wanted = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        for (User user : users.values()) {
            if (!wanted.isEmpty() && wanted.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User byPhone(String phone) {
        String wanted = digits(phone);
        for (User user : users.values()) {
            if (!wanted.isEmpty() && phoneMatches(user.phone, wanted)) {
                return user;
            }
        }
        return null;
    }

    boolean hasPlan(User user) {
        return user != null && user.planExpiresAt > server.now();
    }

    void activatePlan(User user, String planId, int days) {
        long start = Math.max(server.now(), user.planExpiresAt);
        user.planId = planId;
        user.planExpiresAt = start + days * 24L * 60L * 60L * 1000L;
        BackendServer.log("[plan] user " + user.id + " has plan " + planId + " until " + formatDate(user.planExpiresAt));
    }

    boolean inWatchlist(String userId, String type, String id) {
        User user = byId(userId);
        return user != null && user.watchlist.containsKey(type + ":" + id);
    }

    Progress progress(String userId, String type, String id) {
        User user = byId(userId);
        return user == null ? null : user.progress.get(type + ":" + id);
    }

    List<Progress> progressByRecency(String userId) {
        User user = byId(userId);
        List<Progress> list = new ArrayList<>();
        if (user != null) {
            list.addAll(user.progress.values());
            list.sort((left, right) -> Long.compare(right.updatedAt, left.updatedAt));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // App details: settings plus the caller's session state. The licence is never granted.

    JsonObject appDetails(BackendServer.Call call) {
        JsonObject app = Json.o(server.settings, "app").deepCopy();
        // No licence is issued by this stand-in, so no package name is ever confirmed and the
        // app's licence check refuses to go on.
        app.addProperty("app_package_name", "");
        app.addProperty("app_update_link", server.link(Json.s(app, "app_update_link")));
        JsonObject authUi = Json.o(app, "auth_ui");
        authUi.addProperty("background_image", server.image(Json.s(authUi, "background_image")));
        app.add("catalog_submenus", server.catalog.submenus());
        app.addProperty("welcome_trial_on_off", Json.s(Json.o(server.settings, "player_settings"), "welcome_trial_on_off"));

        User user = byId(call.userId());
        JsonObject verification = Json.o(server.settings, "verification");
        JsonArray channels = Json.a(verification, "channels");
        app.add("account_verification", Json.obj(
                "required", Json.b(verification, "required"),
                "verified", user != null && user.verified,
                "phone", user == null ? "" : user.phone,
                "whatsapp_enabled", contains(channels, "whatsapp"),
                "telegram_enabled", contains(channels, "telegram")));

        JsonArray detailArray = new JsonArray();
        detailArray.add(app);
        JsonObject root = new JsonObject();
        root.add("VIDEO_STREAMING_APP", detailArray);

        JsonArray adsList = new JsonArray();
        adsList.add(Json.o(server.settings, "ads").deepCopy());
        root.add("ads_list", adsList);

        if (call.userId().isEmpty()) {
            root.addProperty("user_status", true);
            root.addProperty("same_device", false);
            root.addProperty("device_limit_reached", false);
            root.addProperty("logout_remote", false);
        } else if (user == null) {
            root.addProperty("user_status", false);
            root.addProperty("logout_remote", true);
        } else if (call.has("user_session_name")) {
            Device device = deviceBySession(user, call.s("user_session_name"));
            root.addProperty("user_status", true);
            if (device == null) {
                root.addProperty("same_device", false);
                root.addProperty("device_limit_reached", false);
                root.addProperty("logout_remote", true);
            } else {
                promoteWaitingDevices(user);
                device.lastActiveAt = server.now();
                if (!call.s("device_name").isEmpty()) {
                    device.deviceName = call.s("device_name");
                }
                root.addProperty("same_device", device.active);
                root.addProperty("device_limit_reached", !device.active);
                root.addProperty("logout_remote", false);
                root.addProperty("user_session_name", device.session);
            }
        }
        root.addProperty("user_plan_status", hasPlan(user));
        root.addProperty("user_ad_status", !hasPlan(user));
        return root;
    }

    // ---------------------------------------------------------------------------------------
    // Sign up, sign in, sessions and devices

    JsonObject signup(BackendServer.Call call) {
        String name = call.s("name");
        String email = call.s("email").toLowerCase(Locale.ROOT);
        String password = call.s("password");
        String phone = call.s("phone");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || phone.isEmpty()) {
            return Json.reply(false, "Name, email, phone and password are required.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Json.reply(false, "Enter a valid email address.");
        }
        if (password.length() < 6) {
            return Json.reply(false, "The password needs at least 6 characters.");
        }
        if (digits(phone).length() < 8) {
            return Json.reply(false, "Enter a valid phone number.");
        }
        if (byEmail(email) != null) {
            return Json.reply(false, "This email is already registered.");
        }

        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.name = name;
        user.email = email;
        user.phone = phone;
        user.createdAt = server.now();
        user.verified = !verificationRequired();
        setPassword(user, password);
        users.put(user.id, user);
        BackendServer.log("[user] signed up user " + user.id + " <" + email + ">");

        if (!user.verified) {
            return Json.inArray(pendingVerificationPayload(user, "Account created. Verify your phone to continue."));
        }
        Device device = openSession(user, call.s("device_id"), call.s("device_name"));
        return Json.inArray(loginPayload(user, device, "Account created."));
    }

    JsonObject login(BackendServer.Call call) {
        String email = call.s("email");
        User user = !email.isEmpty() ? byEmail(email) : byPhone(call.s("phone"));
        if (user == null || !passwordMatches(user, call.s("password"))) {
            return Json.reply(false, "Email or password is incorrect.");
        }
        if (!user.verified && verificationRequired()) {
            return Json.inArray(pendingVerificationPayload(user, "Verify your phone to finish signing in."));
        }
        Device device = openSession(user, call.s("device_id"), call.s("device_name"));
        return Json.inArray(loginPayload(user, device, device.active
                ? "Login successful." : "Device limit reached. Remove a device to continue."));
    }

    JsonObject logout(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Unknown user.");
        }
        Device device = deviceBySession(user, call.s("user_session_name"));
        if (device == null) {
            device = user.devices.get(call.s("device_id"));
        }
        if (device == null) {
            return Json.reply(false, "Session already ended.");
        }
        user.devices.remove(device.deviceId);
        promoteWaitingDevices(user);
        BackendServer.log("[session] user " + user.id + " logged out device " + device.deviceId);
        return Json.reply(true, "Logged out.");
    }

    JsonObject deviceList(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        promoteWaitingDevices(user);
        Device current = deviceBySession(user, call.s("user_session_name"));
        if (current == null) {
            current = user.devices.get(call.s("device_id"));
        }
        List<JsonObject> devices = new ArrayList<>();
        for (Device device : user.devices.values()) {
            devices.add(Json.obj(
                    "device_id", device.deviceId,
                    "device_name", device.deviceName,
                    "device_status", device.active ? "active" : "waiting",
                    "last_active", formatDate(device.lastActiveAt),
                    "current_device", device == current));
        }
        JsonObject payload = Json.result(true, "");
        payload.addProperty("device_limit", deviceLimit());
        payload.addProperty("device_limit_reached", current != null && !current.active);
        payload.add("devices", Json.arr(devices));
        return Json.inArray(payload);
    }

    JsonObject deviceRemove(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        Device requester = deviceBySession(user, call.s("user_session_name"));
        if (requester == null) {
            return Json.reply(false, "Your session has ended. Please log in again.");
        }
        String removeId = call.first("remove_device_id", "target_device_id");
        Device target = user.devices.get(removeId);
        if (target == null) {
            return Json.reply(false, "Device not found on this account.");
        }
        user.devices.remove(target.deviceId);
        promoteWaitingDevices(user);
        BackendServer.log("[session] user " + user.id + " removed device " + target.deviceId);
        JsonObject payload = Json.result(true, "Device removed.");
        boolean stillWaiting = user.devices.containsKey(requester.deviceId) && !requester.active;
        payload.addProperty("device_limit_reached", stillWaiting);
        payload.addProperty("same_device", user.devices.containsKey(requester.deviceId) && requester.active);
        payload.addProperty("user_session_name", user.devices.containsKey(requester.deviceId) ? requester.session : "");
        return Json.inArray(payload);
    }

    JsonObject profile(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        return Json.inArray(profilePayload(user, ""));
    }

    JsonObject profileUpdate(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        String name = call.s("name");
        String email = call.s("email").toLowerCase(Locale.ROOT);
        String phone = call.s("phone");
        String password = call.s("password");
        if (!email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Json.reply(false, "Enter a valid email address.");
            }
            User owner = byEmail(email);
            if (owner != null && owner != user) {
                return Json.reply(false, "This email is already registered.");
            }
        }
        if (!password.isEmpty() && password.length() < 6) {
            return Json.reply(false, "The password needs at least 6 characters.");
        }
        if (!phone.isEmpty() && digits(phone).length() < 8) {
            return Json.reply(false, "Enter a valid phone number.");
        }
        if (!name.isEmpty()) user.name = name;
        if (!email.isEmpty()) user.email = email;
        if (!phone.isEmpty()) user.phone = phone;
        if (!password.isEmpty()) setPassword(user, password);
        return Json.inArray(profilePayload(user, "Profile updated."));
    }

    private JsonObject profilePayload(User user, String message) {
        JsonObject payload = Json.result(true, message);
        payload.addProperty("user_id", user.id);
        payload.addProperty("name", user.name);
        payload.addProperty("email", user.email);
        payload.addProperty("phone", user.phone);
        payload.addProperty("user_image", server.image(user.image));
        payload.addProperty("account_verified", user.verified);
        payload.addProperty("user_plan_status", hasPlan(user));
        payload.addProperty("user_ad_status", !hasPlan(user));
        return payload;
    }

    private JsonObject loginPayload(User user, Device device, String message) {
        JsonObject payload = profilePayload(user, message);
        payload.addProperty("login_type", "normal");
        payload.addProperty("user_session_name", device.session);
        payload.addProperty("device_limit_reached", !device.active);
        payload.addProperty("same_device", device.active);
        payload.addProperty("current_device", device.active);
        payload.add("verification_channels", channels());
        payload.addProperty("account_verification_required", verificationRequired());
        payload.addProperty("verification_phone", user.phone);
        return payload;
    }

    private JsonObject pendingVerificationPayload(User user, String message) {
        JsonObject payload = Json.result(true, message);
        payload.addProperty("user_id", user.id);
        payload.addProperty("name", user.name);
        payload.addProperty("email", user.email);
        payload.addProperty("phone", user.phone);
        payload.addProperty("masked_phone", maskPhone(user.phone));
        payload.addProperty("user_session_name", "");
        payload.addProperty("account_verification_required", true);
        payload.addProperty("account_verified", false);
        payload.add("verification_channels", channels());
        return payload;
    }

    private Device openSession(User user, String deviceId, String deviceName) {
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "dev-" + randomHex(8);
        }
        Device device = user.devices.get(deviceId);
        if (device == null) {
            device = new Device();
            device.deviceId = deviceId;
            device.createdAt = server.now();
            device.active = activeDevices(user) < deviceLimit();
            user.devices.put(deviceId, device);
        }
        device.deviceName = deviceName == null || deviceName.isEmpty() ? "Android Device" : deviceName;
        device.session = "sess-" + randomHex(16);
        device.lastActiveAt = server.now();
        promoteWaitingDevices(user);
        BackendServer.log("[session] user " + user.id + " on device " + deviceId + " ("
                + (device.active ? "active" : "waiting: device limit reached") + ") session " + device.session);
        return device;
    }

    private Device deviceBySession(User user, String session) {
        if (user == null || session == null || session.isEmpty()) {
            return null;
        }
        for (Device device : user.devices.values()) {
            if (session.equals(device.session)) {
                return device;
            }
        }
        return null;
    }

    private int activeDevices(User user) {
        int count = 0;
        for (Device device : user.devices.values()) {
            if (device.active) count++;
        }
        return count;
    }

    private void promoteWaitingDevices(User user) {
        for (Device device : user.devices.values()) {
            if (!device.active && activeDevices(user) < deviceLimit()) {
                device.active = true;
            }
        }
    }

    private int deviceLimit() {
        return Math.max(1, server.setting("device_limit", 2));
    }

    // ---------------------------------------------------------------------------------------
    // Account verification and password reset codes (delivered to the log, as the gateway would)

    JsonObject requestAccountVerificationCode(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Unknown account.");
        }
        if (user.verified) {
            return Json.reply(false, "This account is already verified.");
        }
        String channel = call.s("channel").toLowerCase(Locale.ROOT);
        if (!contains(channels(), channel)) {
            return Json.reply(false, "This channel is not available.");
        }
        String phone = call.s("phone").isEmpty() ? user.phone : call.s("phone");
        if (digits(phone).length() < 8) {
            return Json.reply(false, "Enter a valid phone number.");
        }
        JsonObject payload = issueCode("verify:" + user.id, phone, channel,
                "account verification code for " + phone + " (user " + user.id + ", via " + channel + ")");
        payload.addProperty("phone", phone);
        payload.addProperty("masked_phone", maskPhone(phone));
        return Json.inArray(payload);
    }

    JsonObject verifyAccountCode(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Unknown account.");
        }
        String phone = call.s("phone").isEmpty() ? user.phone : call.s("phone");
        String problem = checkCode("verify:" + user.id, phone, call.s("code"));
        if (problem != null) {
            return Json.reply(false, problem);
        }
        user.verified = true;
        user.phone = phone;
        BackendServer.log("[user] user " + user.id + " verified phone " + phone);
        Device device = openSession(user, call.s("device_id"), call.s("device_name"));
        return Json.inArray(loginPayload(user, device, "Account verified."));
    }

    JsonObject preparePasswordReset(BackendServer.Call call) {
        User user = byEmail(call.s("email"));
        if (user == null) {
            return Json.reply(false, "No account uses this email.");
        }
        if (digits(user.phone).isEmpty()) {
            return Json.reply(false, "This account has no phone to receive a code.");
        }
        JsonObject payload = Json.result(true, "Choose where to receive your code.");
        payload.addProperty("email", user.email);
        payload.addProperty("masked_phone", maskPhone(user.phone));
        payload.add("verification_channels", channels());
        payload.addProperty("default_channel", channels().size() > 0 ? channels().get(0).getAsString() : "");
        return Json.inArray(payload);
    }

    JsonObject requestPasswordResetCode(BackendServer.Call call) {
        User user = !call.s("email").isEmpty() ? byEmail(call.s("email")) : byPhone(call.s("phone"));
        if (user == null) {
            return Json.reply(false, "No account found for this email or phone.");
        }
        String channel = call.s("channel").toLowerCase(Locale.ROOT);
        if (!contains(channels(), channel)) {
            return Json.reply(false, "This channel is not available.");
        }
        JsonObject payload = issueCode("reset:" + user.id, user.phone, channel,
                "password reset code for " + user.email + " (phone " + user.phone + ", via " + channel + ")");
        payload.addProperty("masked_phone", maskPhone(user.phone));
        return Json.inArray(payload);
    }

    JsonObject resetPasswordByPhone(BackendServer.Call call) {
        User user = !call.s("email").isEmpty() ? byEmail(call.s("email")) : byPhone(call.s("phone"));
        if (user == null) {
            return Json.reply(false, "No account found for this email or phone.");
        }
        String password = call.s("password");
        if (password.length() < 6) {
            return Json.reply(false, "The password needs at least 6 characters.");
        }
        String problem = checkCode("reset:" + user.id, user.phone, call.s("code"));
        if (problem != null) {
            return Json.reply(false, problem);
        }
        setPassword(user, password);
        BackendServer.log("[user] user " + user.id + " changed the password by code");
        return Json.reply(true, "Password changed. Sign in with your new password.");
    }

    private JsonObject issueCode(String purpose, String target, String channel, String logLine) {
        long now = server.now();
        int resendSeconds = server.setting("code_resend_seconds", 60);
        Code previous = codes.get(purpose);
        if (previous != null && now - previous.sentAt < resendSeconds * 1000L) {
            int wait = (int) Math.ceil((resendSeconds * 1000L - (now - previous.sentAt)) / 1000.0);
            JsonObject payload = Json.result(false, "Please wait " + wait + " seconds before asking for a new code.");
            payload.addProperty("retry_after_seconds", wait);
            return payload;
        }
        Code code = new Code();
        code.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        code.target = digits(target);
        code.channel = channel;
        code.sentAt = now;
        code.expiresAt = now + server.setting("code_ttl_seconds", 600) * 1000L;
        codes.put(purpose, code);
        BackendServer.log("[code] " + logLine + ": " + code.code);
        JsonObject payload = Json.result(true, "Code sent via " + ("telegram".equals(channel) ? "Telegram" : "WhatsApp") + ".");
        payload.addProperty("retry_after_seconds", resendSeconds);
        return payload;
    }

    /** Null when the code is right; otherwise the message to show. A used code is spent. */
    private String checkCode(String purpose, String target, String given) {
        Code code = codes.get(purpose);
        if (code == null) {
            return "Request a code first.";
        }
        if (server.now() > code.expiresAt) {
            codes.remove(purpose);
            return "The code has expired. Request a new one.";
        }
        if (!code.target.isEmpty() && !phoneMatches(target, code.target)) {
            return "The code was sent to another number.";
        }
        if (!code.code.equals(given == null ? "" : given.trim())) {
            code.attempts++;
            if (code.attempts >= server.setting("code_max_attempts", 5)) {
                codes.remove(purpose);
                return "Too many wrong codes. Request a new one.";
            }
            return "Invalid code.";
        }
        codes.remove(purpose);
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // QR login: the TV asks for a session, the phone side is driven by the tester hooks

    JsonObject qrInit(BackendServer.Call call) {
        long now = server.now();
        purgeExpiredQrSessions(now);
        QrSession session = new QrSession();
        session.token = "qr-" + randomHex(12);
        session.nonce = call.s("device_nonce");
        session.deviceId = call.s("device_id");
        session.key = randomHex(3).toUpperCase(Locale.ROOT);
        session.expiresAt = now + server.setting("qr_ttl_seconds", 600) * 1000L;
        qrSessions.put(session.token, session);
        String whatsapp = digits(Json.s(Json.o(server.settings, "app"), "support_whatsapp"));
        String link = "https://wa.me/" + whatsapp + "?text="
                + URLEncoder.encode("LOGIN " + session.key + " " + session.token, StandardCharsets.UTF_8);
        BackendServer.log("[qr] session " + session.token + " key " + session.key + " for device " + session.deviceId
                + " (phone side: POST /stub/qr_scan?token=" + session.token + "&email=<account email>)");

        JsonObject payload = Json.result(true, "Scan the code with your phone camera to continue on WhatsApp.");
        payload.addProperty("session_token", session.token);
        payload.addProperty("whatsapp_link", link);
        payload.addProperty("security_key", session.key);
        payload.addProperty("expires_in_seconds", secondsLeft(session, now));
        return Json.inArray(payload);
    }

    JsonObject qrStatus(BackendServer.Call call) {
        long now = server.now();
        QrSession session = qrSessions.get(call.s("session_token"));
        if (session == null || !session.nonce.equals(call.s("device_nonce"))) {
            return Json.inArray(Json.obj("success", 0, "qr_status", "invalid", "msg", "This QR code is not valid. Refresh to get a new one."));
        }
        if (now > session.expiresAt) {
            qrSessions.remove(session.token);
            return Json.inArray(Json.obj("success", 0, "qr_status", "expired", "msg", "The QR code expired. Refresh to get a new one."));
        }
        JsonObject payload = Json.obj("success", 1, "qr_status", session.state, "expires_in_seconds", secondsLeft(session, now));
        if ("pending".equals(session.state)) {
            payload.addProperty("msg", "Waiting for the phone to scan the code.");
        } else if ("awaiting_code".equals(session.state)) {
            User user = byId(session.userId);
            payload.addProperty("msg", "Confirm this code on your phone.");
            payload.addProperty("verification_code", session.code);
            payload.addProperty("masked_phone", user == null ? "" : maskPhone(user.phone));
        } else {
            User user = byId(session.userId);
            if (user == null) {
                qrSessions.remove(session.token);
                return Json.inArray(Json.obj("success", 0, "qr_status", "invalid", "msg", "The account is no longer available."));
            }
            // The approved session is handed over once, to the device that opened it
            qrSessions.remove(session.token);
            Device device = openSession(user, session.deviceId, call.s("device_name"));
            payload = loginPayload(user, device, "Login successful.");
            payload.addProperty("qr_status", "authenticated");
            payload.addProperty("login_type", "qr_whatsapp");
            payload.addProperty("account_verified", user.verified);
        }
        return Json.inArray(payload);
    }

    /** Tester hook: the phone sent the QR message from the account with this email or phone. */
    JsonObject qrPhoneScan(String token, String key, String email, String phone) {
        QrSession session = findQrSession(token, key);
        if (session == null) {
            return Json.obj("success", 0, "msg", "No open QR session with this token or key.");
        }
        if (!"pending".equals(session.state)) {
            return Json.obj("success", 0, "msg", "The QR session is already " + session.state + ".");
        }
        User user = !email.isEmpty() ? byEmail(email) : byPhone(phone);
        if (user == null) {
            return Json.obj("success", 0, "msg", "No account with this email or phone.");
        }
        session.userId = user.id;
        session.state = "awaiting_code";
        session.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        BackendServer.log("[code] QR login code for " + user.email + " (session " + session.token + "): " + session.code
                + " (phone side: POST /stub/qr_confirm?token=" + session.token + "&code=" + session.code + ")");
        return Json.obj("success", 1, "msg", "Phone linked; the TV now shows the code.", "session_token", session.token,
                "qr_status", session.state, "verification_code", session.code);
    }

    /** Tester hook: the phone confirmed the code that the TV shows. */
    JsonObject qrPhoneConfirm(String token, String key, String code) {
        QrSession session = findQrSession(token, key);
        if (session == null) {
            return Json.obj("success", 0, "msg", "No open QR session with this token or key.");
        }
        if (!"awaiting_code".equals(session.state)) {
            return Json.obj("success", 0, "msg", "The QR session is " + session.state + ", not awaiting a code.");
        }
        if (!session.code.equals(code.trim())) {
            return Json.obj("success", 0, "msg", "Invalid code.");
        }
        session.state = "authenticated";
        BackendServer.log("[qr] session " + session.token + " authenticated for user " + session.userId);
        return Json.obj("success", 1, "msg", "Login approved.", "session_token", session.token, "qr_status", session.state);
    }

    private QrSession findQrSession(String token, String key) {
        long now = server.now();
        for (QrSession session : qrSessions.values()) {
            boolean matches = !token.isEmpty() ? session.token.equals(token) : !key.isEmpty() && session.key.equalsIgnoreCase(key);
            if (matches && now <= session.expiresAt) {
                return session;
            }
        }
        return null;
    }

    private void purgeExpiredQrSessions(long now) {
        Iterator<QrSession> iterator = qrSessions.values().iterator();
        while (iterator.hasNext()) {
            if (now > iterator.next().expiresAt + 3600_000L) {
                iterator.remove();
            }
        }
    }

    private int secondsLeft(QrSession session, long now) {
        return (int) Math.max(0, (session.expiresAt - now) / 1000L);
    }

    // ---------------------------------------------------------------------------------------
    // Watch list and playback progress

    JsonObject watchlist(BackendServer.Call call) {
        User user = byId(call.userId());
        List<JsonObject> items = new ArrayList<>();
        if (user != null) {
            List<String> keys = new ArrayList<>(user.watchlist.keySet());
            java.util.Collections.reverse(keys);
            for (String key : keys) {
                String[] parts = key.split(":", 2);
                JsonObject item = server.catalog.watchlistItem(parts[0], parts[1]);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        JsonObject root = Json.inList(items);
        root.addProperty("total_records", items.size());
        return root;
    }

    JsonObject watchlistChange(BackendServer.Call call, boolean add) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        String type = Catalog.normalizeType(call.first("post_type", "video_type"));
        String id = call.first("post_id", "video_id");
        if (type.isEmpty() || !server.catalog.exists(type, id)) {
            return Json.reply(false, "This title is not in the catalog.");
        }
        String key = type + ":" + id;
        user.watchlist.remove(key);
        if (add) {
            user.watchlist.put(key, server.now());
        }
        JsonObject payload = Json.result(true, add ? "Added to your watch list." : "Removed from your watch list.");
        payload.addProperty("in_watchlist", add);
        return Json.inArray(payload);
    }

    JsonObject saveProgress(BackendServer.Call call) {
        User user = byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        String type = Catalog.normalizeType(call.s("video_type"));
        String id = call.s("video_id");
        long position = call.l("position_ms", -1);
        long duration = call.l("duration_ms", 0);
        if (position < 0 || duration <= 0) {
            return Json.reply(false, "Position and duration are required.");
        }
        Progress progress = new Progress();
        progress.type = type;
        if ("Shows".equals(type)) {
            String[] episode = server.catalog.episodeOwner(id);
            if (episode == null) {
                return Json.reply(false, "This title is not in the catalog.");
            }
            progress.showId = episode[0];
            progress.seasonId = episode[1];
        } else if (type.isEmpty() || !server.catalog.exists(type, id)) {
            return Json.reply(false, "This title is not in the catalog.");
        }
        progress.contentId = id;
        progress.positionMs = Math.min(position, duration);
        progress.durationMs = duration;
        progress.updatedAt = server.now();
        String key = type + ":" + id;
        user.progress.remove(key);
        user.progress.put(key, progress);
        JsonObject payload = Json.result(true, "Progress saved.");
        payload.addProperty("progress_percent", progress.percent());
        return Json.inArray(payload);
    }

    // ---------------------------------------------------------------------------------------
    // Live chat per room

    JsonObject chatMessages(BackendServer.Call call) {
        String room = chatRoom(call);
        if (room == null) {
            return Json.inObject(Json.obj("success", 0, "msg", "This chat room does not exist."));
        }
        long now = server.now();
        String userId = call.userId();
        if (byId(userId) != null) {
            chatPresence.computeIfAbsent(room, key -> new HashMap<>()).put(userId, now);
        }
        long sinceId = call.l("since_id", 0);
        int limit = Math.max(1, Math.min(200, call.i("limit", 120)));
        List<ChatMessage> newer = new ArrayList<>();
        for (ChatMessage message : chatRooms.getOrDefault(room, new ArrayList<>())) {
            if (message.id > sinceId) {
                newer.add(message);
            }
        }
        List<JsonObject> messages = new ArrayList<>();
        for (ChatMessage message : newer.subList(Math.max(0, newer.size() - limit), newer.size())) {
            messages.add(chatJson(message, userId));
        }
        JsonObject payload = Json.obj("success", 1, "participants", participants(room, now));
        payload.add("messages", Json.arr(messages));
        return Json.inObject(payload);
    }

    JsonObject chatSend(BackendServer.Call call) {
        String room = chatRoom(call);
        if (room == null) {
            return Json.inObject(Json.obj("success", 0, "msg", "This chat room does not exist."));
        }
        User user = byId(call.userId());
        if (user == null) {
            return Json.inObject(Json.obj("success", 0, "msg", "Log in to chat."));
        }
        String text = call.s("message");
        if (text.isEmpty()) {
            return Json.inObject(Json.obj("success", 0, "msg", "Type a message first."));
        }
        if (text.length() > 500) {
            return Json.inObject(Json.obj("success", 0, "msg", "Messages are limited to 500 characters."));
        }
        ChatMessage message = new ChatMessage();
        message.id = nextMessageId++;
        message.userId = user.id;
        message.userName = user.name;
        message.avatar = server.image(user.image);
        message.text = text;
        message.createdAt = server.now();
        chatRooms.computeIfAbsent(room, key -> new ArrayList<>()).add(message);
        chatPresence.computeIfAbsent(room, key -> new HashMap<>()).put(user.id, message.createdAt);
        JsonObject payload = chatJson(message, user.id);
        payload.addProperty("success", 1);
        payload.addProperty("msg", "Message sent.");
        return Json.inObject(payload);
    }

    private String chatRoom(BackendServer.Call call) {
        String type = Catalog.normalizeType(call.s("room_type"));
        String id = call.s("room_id");
        return type.isEmpty() || !server.catalog.exists(type, id) ? null : type + ":" + id;
    }

    private int participants(String room, long now) {
        int count = 0;
        long window = server.setting("chat_presence_seconds", 60) * 1000L;
        for (long seenAt : chatPresence.getOrDefault(room, new HashMap<>()).values()) {
            if (now - seenAt <= window) count++;
        }
        return count;
    }

    private JsonObject chatJson(ChatMessage message, String viewerId) {
        return Json.obj(
                "message_id", String.valueOf(message.id),
                "user_id", message.userId,
                "user_name", message.userName,
                "message", message.text,
                "avatar_url", message.avatar,
                "created_at_unix", String.valueOf(message.createdAt / 1000L),
                "is_mine", message.userId.equals(viewerId) ? "1" : "0");
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private boolean verificationRequired() {
        return Json.b(Json.o(server.settings, "verification"), "required");
    }

    private JsonArray channels() {
        return Json.a(Json.o(server.settings, "verification"), "channels");
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private void setPassword(User user, String password) {
        user.passwordSalt = randomHex(8);
        user.passwordHash = sha256(user.passwordSalt + password);
    }

    private static boolean passwordMatches(User user, String password) {
        return password != null && user.passwordHash.equals(sha256(user.passwordSalt + password));
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D+", "");
    }

    /** Numbers match when their digits agree, with or without the country prefix. */
    private static boolean phoneMatches(String phone, String wantedDigits) {
        String have = digits(phone);
        if (have.isEmpty() || wantedDigits.isEmpty()) {
            return false;
        }
        if (have.length() < 10 || wantedDigits.length() < 10) {
            return have.equals(wantedDigits);
        }
        return have.endsWith(wantedDigits) || wantedDigits.endsWith(have);
    }

    /** "+55 11 98765-4321" becomes "11 987xx-xx21". */
    static String maskPhone(String phone) {
        String digits = digits(phone);
        if (digits.startsWith("55") && digits.length() > 11) {
            digits = digits.substring(2);
        }
        if (digits.length() >= 10) {
            return digits.substring(0, 2) + " " + digits.substring(2, 5) + "xx-xx" + digits.substring(digits.length() - 2);
        }
        if (digits.length() <= 4) {
            return digits;
        }
        return digits.substring(0, 4) + "xx-xx" + digits.substring(digits.length() - 2);
    }

    static String formatDate(long millis) {
        if (millis <= 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
