/*
 * Drives a forced app update from link to install decision. It reads the update link from the
 * backend's app-details endpoint, starts the update screen with that link and a version code, and
 * inspects the download request the screen enqueues. The test then does the download service's
 * work itself, advances the main looper so the screen's polling sees the finished download, and
 * checks that the screen shows failure and a retry button instead of starting any activity. A last
 * step shows that later download changes no longer reach the progress text.
 */
package com.app.truefutv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.util.Constant;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void forcedUpdateDownloadsTheStandInsFileAndRefusesAForeignPackage() throws Exception {
        // The update link as the splash stores it from the stand-in's app details.
        JsonObject fields = new JsonObject();
        fields.addProperty("user_id", "");
        // An empty user_id is enough for the app-details request. The returned app_update_link is
        // the URL both the enqueued request and the test's own fetch use.
        String link = Accounts.post(Constant.APP_DETAIL_URL, fields).getString("app_update_link");

        Context context = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system's download list already holds an earlier download, so this one gets a positive id.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(link)));

        Intent intent = new Intent(context, AppUpdateActivity.class);
        intent.putExtra(AppUpdateActivity.EXTRA_UPDATE_URL, link);
        intent.putExtra(AppUpdateActivity.EXTRA_UPDATE_VERSION_CODE, 20260349);
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();

        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        // Two requests: the one enqueued above at index 0, and the one the activity enqueued
        // during setup at index 1.
        assertEquals(2, shadowDownloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDownloads.getRequest(1));
        assertEquals(link, request.getUri().toString());
        File target = new File(request.getDestination().getPath());
        // The destination name is built from the version-code extra, so 20260349 yields
        // app_update_20260349.apk.
        assertEquals("app_update_20260349.apk", target.getName());

        // The download service fetches the file from the stand-in.
        byte[] served;
        try (InputStream in = new URL(link).openStream()) {
            served = in.readAllBytes();
        }
        // The shadow DownloadManager fetches nothing, so the test writes the bytes and sets total
        // size, progress and status to what a completed download would report.
        Files.write(target.toPath(), served);
        request.setTotalSize(served.length);
        request.setBytesSoFar(served.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // 700 ms of fake time lets the activity's delayed polling run and read the successful
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        // The file still holds the served bytes, so the failure path left the downloaded file in
        // place.
        assertArrayEquals(served, Files.readAllBytes(target.toPath()));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tvUpdateProgressValue)).getText().toString());
        // Not a package signed as this app: it is never handed to the installer.
        assertEquals(activity.getString(R.string.app_update_download_failed),
                ((TextView) activity.findViewById(R.id.tvUpdateStatus)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetryDownload).getVisibility());
        // No activity was started, so no installer intent went out.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // The failure ends the polling: a later change of the download is no longer shown.
        request.setBytesSoFar(served.length / 2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // This wait covers more fake time than the first one. The progress text staying at 100%
        // despite a half-done running status shows that no poll ran after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tvUpdateProgressValue)).getText().toString());
    }
}
