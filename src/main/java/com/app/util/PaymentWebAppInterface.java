package com.app.util;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Exposed to the checkout page as window.Android. The page reports the outcome of the payment,
 * which is posted on the GlobalBus for the payment screen.
 */
public class PaymentWebAppInterface {

    private final Activity activity;

    public PaymentWebAppInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void paymentSuccess() {
        activity.runOnUiThread(() -> GlobalBus.getBus().post(new Events.CoinGateSuccess()));
    }

    @JavascriptInterface
    public void paymentFailed() {
        activity.runOnUiThread(() -> GlobalBus.getBus().post(new Events.CoinGateFailed()));
    }
}
