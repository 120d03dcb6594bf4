// Stand-in for the app's backend: plans, PagHiper / PixGo payments, transactions, and the gift
// code and coupon refusals. Whether a payment is paid is left to the Billing in force.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Payments exist only in this server's memory and no payment gateway is ever contacted. A payment
 * stays "pending" until the Billing set through setBilling reports it paid, and no status other
 * than "pending" or "paid" is ever set.
 */
public final class Payments {

    /** One checkout created for a plan; what a Billing decides on. */
    public static final class Payment {
        private final String orderId;
        private final String gateway;
        private final String userId;
        private final String planId;
        private final String amount;
        private final long createdAt;
        private String status = "pending";
        private String transactionId = "";
        private String pixCode = "";
        private long paidAt;

        Payment(String orderId, String gateway, String userId, String planId, String amount, long createdAt) {
            this.orderId = orderId;
            this.gateway = gateway;
            this.userId = userId;
            this.planId = planId;
            this.amount = amount;
            this.createdAt = createdAt;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getGateway() {
            return gateway;
        }

        public String getUserId() {
            return userId;
        }

        public String getPlanId() {
            return planId;
        }

        public String getAmount() {
            return amount;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public boolean isPaid() {
            return "paid".equals(status);
        }
    }

    private final BackendServer server;
    private final JsonObject plans;
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile Billing billing = new UnpaidBilling();
    private long nextOrder = 1;

    Payments(BackendServer server, Path dataDir) throws IOException {
        this.server = server;
        this.plans = Json.read(dataDir.resolve("plans.json")).getAsJsonObject();
    }

    void setBilling(Billing billing) {
        this.billing = billing == null ? new UnpaidBilling() : billing;
    }

    private JsonObject plan(String planId) {
        for (JsonElement element : Json.a(plans, "plans")) {
            if (Json.s(element.getAsJsonObject(), "id").equals(planId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String currency() {
        return Json.s(plans, "currency_code");
    }

    JsonObject planList(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : Json.a(plans, "plans")) {
            JsonObject plan = element.getAsJsonObject();
            list.add(Json.obj(
                    "plan_id", Json.s(plan, "id"),
                    "plan_name", Json.s(plan, "name"),
                    "plan_duration", Json.s(plan, "duration_days"),
                    "plan_duration_type", "days",
                    "plan_price", Json.s(plan, "price"),
                    "currency_code", currency()));
        }
        JsonObject root = Json.inList(list);
        root.add("payment_gateways", Json.a(plans, "gateways"));
        Users.User user = server.users.byId(call.userId());
        root.addProperty("user_plan_status", server.users.hasPlan(user));
        return root;
    }

    // ---------------------------------------------------------------------------------------
    // Gift codes and coupons: no code is ever accepted

    JsonObject giftCodeRefused(BackendServer.Call call) {
        // This stub refuses every non-empty gift code and never grants a plan from one, so a code
        // that a real backend would redeem still gets "Invalid or expired gift code." here.
        String code = call.first("gift_code", "code");
        if (code.isEmpty()) {
            return Json.reply(false, "Enter a gift code.");
        }
        BackendServer.log("[gift] refused gift code " + code + " for user " + call.userId());
        return Json.reply(false, "Invalid or expired gift code.");
    }

    JsonObject couponRefused(BackendServer.Call call) {
        String code = call.first("coupon_code", "code");
        if (!code.isEmpty()) {
            BackendServer.log("[coupon] refused coupon " + code + " for user " + call.userId());
        }
        // A coupon is never applied here: every reply has access_granted "0" and coupon_percentage
        // "0", and create charges the full plan price even when a coupon_code is sent.
        JsonObject payload = Json.result(false, code.isEmpty() ? "Enter a coupon code." : "Invalid or expired coupon code.");
        payload.addProperty("access_granted", "0");
        payload.addProperty("coupon_mode", "");
        payload.addProperty("coupon_percentage", "0");
        return Json.inArray(payload);
    }

    // ---------------------------------------------------------------------------------------
    // Payments: created with a Pix code and a link, paid only when the Billing says so

    JsonObject create(BackendServer.Call call, String gateway) {
        Users.User user = server.users.byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        JsonObject plan = plan(call.first("plan_id", "subscription_plan_id"));
        if (plan == null) {
            return Json.reply(false, "Unknown plan.");
        }
        String amount = Json.s(plan, "price");
        String prefix = "pixgo".equals(gateway) ? "PG" : "PH";
        // The order id is made locally rather than issued by a gateway: a prefix, a zero-padded
        // counter and four random digits. For example, the first PagHiper order could be
        // "PH0000014821".
        String orderId = prefix + String.format(Locale.ROOT, "%06d", nextOrder++) + randomDigits(4);
        Payment payment = new Payment(orderId, gateway, user.id, Json.s(plan, "id"), amount, server.now());
        payment.pixCode = pixCode(orderId, amount);
        payments.put(orderId, payment);
        BackendServer.log("[pay] " + gateway + " payment " + orderId + " created for user " + user.id
                + ", plan " + payment.planId + ", " + amount + " " + currency()
                + (call.s("coupon_code").isEmpty() ? "" : " (coupon " + call.s("coupon_code") + " refused)"));

        JsonObject payload = Json.result(true, "Payment created. Pay with Pix to activate your plan.");
        payload.addProperty("order_id", orderId);
        payload.addProperty("payment_id", orderId);
        if ("pixgo".equals(gateway)) {
            payload.addProperty("pixgo_payment_id", orderId);
        } else {
            payload.addProperty("paghiper_order_id", orderId);
        }
        // The link points at this server's own checkout page, served by checkoutPage, rather than
        // at the gateway's hosted page.
        payload.addProperty("payment_url", server.baseUrl() + gateway + "/checkout/" + orderId);
        payload.addProperty("qr_code", payment.pixCode);
        payload.addProperty("pix_code", payment.pixCode);
        payload.addProperty("qr_image_url", server.image("pix_qr.png"));
        payload.addProperty("amount", amount);
        payload.addProperty("currency_code", currency());
        payload.addProperty("plan_name", Json.s(plan, "name"));
        return Json.inArray(payload);
    }

    JsonObject status(BackendServer.Call call, String gateway) {
        Payment payment = payments.get(call.first("pixgo_payment_id", "paghiper_order_id", "order_id", "payment_id", "payment_order_id"));
        if (payment == null || !payment.gateway.equals(gateway)) {
            JsonObject payload = Json.result(false, "Payment not found.");
            payload.addProperty("payment_status", "unknown");
            return Json.inArray(payload);
        }
        settle(payment);
        JsonObject payload = Json.result(true, payment.isPaid() ? "Payment confirmed." : "Waiting for the Pix payment.");
        payload.addProperty("payment_status", payment.status);
        payload.addProperty("order_id", payment.orderId);
        payload.addProperty("payment_id", payment.orderId);
        payload.addProperty("transaction_id", payment.transactionId);
        return Json.inArray(payload);
    }

    /** Asks the Billing once per check; a paid payment activates the plan a single time. */
    private void settle(Payment payment) {
        // The paid state comes only from the Billing. No gateway callback or webhook ever marks a
        // payment paid, so a status check, transactionAdd or a checkout page view is what triggers
        // settlement.
        if (payment.isPaid() || !billing.isPaid(payment)) {
            return;
        }
        payment.status = "paid";
        payment.paidAt = server.now();
        payment.transactionId = "TX" + payment.orderId;
        Users.User user = server.users.byId(payment.userId);
        JsonObject plan = plan(payment.planId);
        if (user != null && plan != null) {
            server.users.activatePlan(user, payment.planId, Json.i(plan, "duration_days", 30));
        }
        BackendServer.log("[pay] payment " + payment.orderId + " paid");
    }

    JsonObject transactionAdd(BackendServer.Call call) {
        Users.User user = server.users.byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        Payment payment = payments.get(call.first("payment_id", "order_id", "transaction_id"));
        if (payment == null && call.s("payment_id").startsWith("TX")) {
            payment = payments.get(call.s("payment_id").substring(2));
        }
        if (payment == null || !payment.userId.equals(user.id)) {
            return Json.reply(false, "No payment found for this purchase.");
        }
        settle(payment);
        if (!payment.isPaid()) {
            return Json.reply(false, "The payment is not confirmed yet.");
        }
        JsonObject payload = Json.result(true, "Your plan is active.");
        payload.addProperty("user_plan_status", server.users.hasPlan(user));
        payload.addProperty("user_ad_status", !server.users.hasPlan(user));
        payload.addProperty("plan_id", payment.planId);
        payload.addProperty("expires_on", Users.formatDate(user.planExpiresAt));
        return Json.inArray(payload);
    }

    JsonObject transactionList(BackendServer.Call call) {
        List<JsonObject> list = new ArrayList<>();
        for (Payment payment : payments.values()) {
            if (payment.isPaid() && payment.userId.equals(call.userId())) {
                list.add(0, transactionJson(payment));
            }
        }
        JsonObject root = Json.inList(list);
        root.addProperty("total_records", list.size());
        return root;
    }

    private JsonObject transactionJson(Payment payment) {
        JsonObject plan = plan(payment.planId);
        return Json.obj(
                "transaction_id", payment.transactionId,
                "payment_id", payment.orderId,
                "plan_id", payment.planId,
                "plan_name", plan == null ? "" : Json.s(plan, "name"),
                "amount", payment.amount,
                "currency_code", currency(),
                "gateway", payment.gateway,
                "payment_status", payment.status,
                "date", Users.formatDate(payment.paidAt));
    }

    JsonObject dashboard(BackendServer.Call call) {
        Users.User user = server.users.byId(call.userId());
        if (user == null) {
            return Json.reply(false, "Please log in first.");
        }
        boolean active = server.users.hasPlan(user);
        JsonObject plan = plan(user.planId);
        Payment last = null;
        for (Payment payment : payments.values()) {
            if (payment.isPaid() && payment.userId.equals(user.id)) last = payment;
        }
        JsonObject payload = Json.result(true, "");
        payload.addProperty("user_id", user.id);
        payload.addProperty("name", user.name);
        payload.addProperty("email", user.email);
        payload.addProperty("phone", user.phone);
        payload.addProperty("user_image", server.image(user.image));
        payload.addProperty("user_plan_status", active);
        payload.addProperty("user_ad_status", !active);
        payload.addProperty("current_plan", plan == null ? "" : Json.s(plan, "name"));
        payload.addProperty("expires_on", Users.formatDate(user.planExpiresAt));
        payload.addProperty("last_invoice_date", last == null ? "" : Users.formatDate(last.paidAt));
        payload.addProperty("last_invoice_plan", last == null || plan(last.planId) == null ? "" : Json.s(plan(last.planId), "name"));
        payload.addProperty("last_invoice_amount", last == null ? "" : last.amount + " " + currency());
        return Json.inArray(payload);
    }

    /** The hosted checkout pages the app opens in its WebView: /paghiper/checkout/<id> and so on. */
    String checkoutPage(String path, Map<String, String> query) {
        String[] parts = path.split("/");
        if (parts.length < 3) {
            return null;
        }
        String gateway = parts[1];
        String action = parts[2];
        if ("checkout".equals(action) && parts.length >= 4) {
            Payment payment = payments.get(parts[3]);
            if (payment == null || !payment.gateway.equals(gateway)) {
                return null;
            }
            settle(payment);
            String base = "/" + gateway + "/";
            return "<html><head><meta charset=\"utf-8\"><title>Pix</title></head><body>"
                    + "<h2>Pix payment " + payment.orderId + "</h2>"
                    + "<p>Amount: " + payment.amount + " " + currency() + "</p>"
                    + "<p>Status: " + payment.status + "</p>"
                    + "<p>Pix copy and paste code:</p><pre style=\"white-space:pre-wrap\">" + payment.pixCode + "</pre>"
                    + "<p><a href=\"" + base + "success?order_id=" + payment.orderId + "\">I have paid</a></p>"
                    + "<p><a href=\"" + base + "fail?order_id=" + payment.orderId + "\">Cancel</a></p>"
                    + "</body></html>";
        }
        if ("success".equals(action) || "fail".equals(action)) {
            String orderId = query.getOrDefault("order_id", "");
            return "<html><head><meta charset=\"utf-8\"></head><body><p>"
                    + ("success".equals(action) ? "Checking payment " : "Payment cancelled ") + orderId
                    + "</p></body></html>";
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Pix "copy and paste" code (EMV BR Code layout with its CRC16)

    private String pixCode(String orderId, String amount) {
        String merchant = field("00", "br.gov.bcb.pix") + field("01", "pix@standin.example");
        String payload = field("00", "01")
                + field("26", merchant)
                + field("52", "0000")
                + field("53", "986")
                + field("54", amount)
                + field("58", "BR")
                + field("59", "STANDIN STREAMING")
                + field("60", "SAO PAULO")
                + field("62", field("05", orderId))
                + "6304";
        return payload + String.format(Locale.ROOT, "%04X", crc16(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String field(String id, String value) {
        return id + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }

    private static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    private String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }
}
