/*
 * Creates AsyncHttpClient instances that share one set of timeout, redirect, connection-pool and
 * retry settings.
 */
package com.app.util;

import com.loopj.android.http.AsyncHttpClient;

public final class HttpClientProvider {
    private static final int CONNECT_TIMEOUT_MS = 12000;
    private static final int RESPONSE_TIMEOUT_MS = 20000;
    private static final int MAX_CONNECTIONS = 24;
    private static final int MAX_RETRIES = 1;
    private static final int RETRY_TIMEOUT_MS = 1000;

    private HttpClientProvider() {
    }

    public static AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        applyDefaults(client);
        return client;
    }

    public static void applyDefaults(AsyncHttpClient client) {
        if (client == null) {
            return;
        }

        // Allows redirects, including relative and circular ones. setTimeout runs first because it
        // sets both timeouts at once, and the calls after it set the 12 s connect and 20 s
        // response limits.
        client.setEnableRedirects(true, true, true);
        client.setTimeout(RESPONSE_TIMEOUT_MS);
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        client.setResponseTimeout(RESPONSE_TIMEOUT_MS);
        client.setMaxConnections(MAX_CONNECTIONS);
        // Retries a failed request once, after a 1 s pause.
        client.setMaxRetriesAndTimeout(MAX_RETRIES, RETRY_TIMEOUT_MS);
    }
}
