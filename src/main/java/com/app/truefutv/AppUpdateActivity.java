/*
 * Downloads a required APK update with the system DownloadManager from a URL passed in the
 * launching intent, shows its progress, and hands the file to the system installer. Two paths
 * report the download's end: a main-thread poll every 600 ms and a download-complete broadcast
 * receiver. Both lead into handleDownloadFinished, and the downloadFinalized flag lets only the
 * first one through. Before installing, the APK's package name and signatures must match the
 * installed app. On Android 8 and later, if installs from this source are not allowed, the user is
 * sent to settings and onResume retries. Any failure shows a retry button that restarts the whole
 * download with its flags reset.
 */
package com.app.truefutv;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;

public class AppUpdateActivity extends AppCompatActivity {

    public static final String EXTRA_UPDATE_URL = "extra_update_url";
    public static final String EXTRA_UPDATE_VERSION_CODE = "extra_update_version_code";
    public static final String EXTRA_UPDATE_DESC = "extra_update_desc";

    private static final long PROGRESS_REFRESH_MS = 600L;

    private TextView tvUpdateTitle;
    private TextView tvUpdateDesc;
    private TextView tvUpdateStatus;
    private TextView tvUpdateProgressValue;
    private ProgressBar progressUpdate;
    private Button btnRetryDownload;

    private DownloadManager downloadManager;
    /**
     * -1 means nothing is enqueued. The receiver and the poll ignore any id that is zero or less.
     */
    private long currentDownloadId = -1L;
    /**
     * Set to the requested destination before enqueueing, then replaced by the path
     * DownloadManager reports if that path can be resolved.
     */
    private File downloadedApkFile;
    private String updateUrl = "";
    private int updateVersionCode = 0;
    /**
     * Stops a second installer launch. showDownloadFailed clears it, and so does a failed
     * installer start.
     */
    private boolean installTriggered = false;
    /**
     * Tells onResume that the user was sent to the unknown-sources settings page and the install
     * should be retried on return.
     */
    private boolean waitingUnknownSourcesPermission = false;
    /**
     * Makes handleDownloadFinished run once per attempt, whether the broadcast or the poll reaches
     * it first.
     */
    private boolean downloadFinalized = false;

    /**
     * Bound to the main looper, so refreshProgress and the methods it calls update views on the UI
     * thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The poll reschedules itself every 600 ms until finalization, failure or onDestroy
            // removes it. The next poll is posted before this one runs, so that a removal made by
            // this poll's finalization or failure takes effect.
            progressHandler.postDelayed(this, PROGRESS_REFRESH_MS);
            refreshProgress();
        }
    };

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // An id from an earlier attempt no longer equals currentDownloadId after a retry, so
            // its broadcast is dropped.
            if (completedId <= 0L || completedId != currentDownloadId) return;
            handleDownloadFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        tvUpdateTitle = findViewById(R.id.tvUpdateTitle);
        tvUpdateDesc = findViewById(R.id.tvUpdateDesc);
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus);
        tvUpdateProgressValue = findViewById(R.id.tvUpdateProgressValue);
        progressUpdate = findViewById(R.id.progressUpdate);
        btnRetryDownload = findViewById(R.id.btnRetryDownload);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // A missing extra gives null, which isHttpUrl rejects, so the screen goes straight to the
        // failure state.
        updateUrl = getIntent().getStringExtra(EXTRA_UPDATE_URL);
        // The default 0 makes startUpdateDownload name the file with a timestamp instead.
        updateVersionCode = getIntent().getIntExtra(EXTRA_UPDATE_VERSION_CODE, 0);
        String updateDescription = getIntent().getStringExtra(EXTRA_UPDATE_DESC);

        if (tvUpdateTitle != null) {
            tvUpdateTitle.setText(getString(R.string.app_update_required_title));
        }
        if (tvUpdateDesc != null) {
            tvUpdateDesc.setText(TextUtils.isEmpty(updateDescription)
                    ? getString(R.string.app_update_default_desc)
                    : updateDescription);
        }
        if (btnRetryDownload != null) {
            btnRetryDownload.setOnClickListener(v -> startUpdateDownload());
            btnRetryDownload.setVisibility(View.GONE);
        }
        if (progressUpdate != null) {
            progressUpdate.setMax(100);
            progressUpdate.setProgress(0);
        }
        if (tvUpdateProgressValue != null) {
            tvUpdateProgressValue.setText("0%");
        }

        // The receiver is registered before the first download starts, so a fast completion can't
        // be missed. On Android 13 and later it is registered with the not-exported flag.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        startUpdateDownload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user comes back from the settings page. It only proceeds if the permission
        // was actually granted, otherwise the flag stays set for the next resume.
        if (waitingUnknownSourcesPermission
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            waitingUnknownSourcesPermission = false;
            triggerInstall();
        }
    }

    @Override
    protected void onDestroy() {
        // Polling stops before the receiver goes. Unregistering is wrapped because it throws when
        // the receiver isn't registered.
        progressHandler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Atualização obrigatória: nao permite sair da tela.
    }

    /**
     * Used both for the first attempt and for the retry button. It checks its inputs, resets all
     * per-attempt state, then enqueues a new request.
     */
    private void startUpdateDownload() {
        if (downloadManager == null) {
            showDownloadFailed(getString(R.string.app_update_download_manager_unavailable));
            return;
        }
        if (!isHttpUrl(updateUrl)) {
            showDownloadFailed(getString(R.string.app_update_invalid_url));
            return;
        }

        // Drops any running poll so that only one 600 ms chain exists per attempt.
        progressHandler.removeCallbacks(progressRunnable);
        installTriggered = false;
        waitingUnknownSourcesPermission = false;
        downloadFinalized = false;
        // Cleared before enqueueing so a poll or broadcast can't act on the previous attempt's id
        // in between.
        currentDownloadId = -1L;
        if (btnRetryDownload != null) {
            btnRetryDownload.setVisibility(View.GONE);
        }

        // Falls back to a downloads folder under internal storage when the app's external files
        // directory is unavailable.
        File targetDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (targetDir == null) {
            targetDir = new File(getFilesDir(), "downloads");
        }
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            showDownloadFailed(getString(R.string.app_update_storage_unavailable));
            return;
        }

        // For example, version code 215 gives app_update_215.apk, while 0 gives app_update_
        // followed by the current milliseconds.
        String fileName = "app_update_" + (updateVersionCode > 0 ? updateVersionCode : System.currentTimeMillis()) + ".apk";
        downloadedApkFile = new File(targetDir, fileName);
        // Removes a leftover file from an earlier attempt, so the existence check in
        // triggerInstall only passes for the new download.
        if (downloadedApkFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            downloadedApkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
        request.setTitle(getString(R.string.app_update_download_title));
        request.setDescription(getString(R.string.app_update_download_desc));
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(Uri.fromFile(downloadedApkFile));

        try {
            // Any exception from enqueue is shown as a download failure with the retry button.
            currentDownloadId = downloadManager.enqueue(request);
            updateStatus(getString(R.string.app_update_downloading));
            // Posted without delay, so the first progress read happens right away.
            progressHandler.post(progressRunnable);
        } catch (Exception e) {
            showDownloadFailed(getString(R.string.app_update_download_failed));
        }
    }

    /**
     * Reads bytes, total and status for the current id and maps them onto the bar, the percent
     * label and the status text.
     */
    private void refreshProgress() {
        if (downloadManager == null || currentDownloadId <= 0L) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(currentDownloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            // If no row is found, the poll just waits for its next turn.
            if (cursor == null || !cursor.moveToFirst()) return;

            int downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

            int percent = 0;
            // A total of zero or less (size not yet known) keeps the display at 0%. Multiplying by
            // 100L does the math in long. For example, 3,000,000 of 12,000,000 bytes gives
            // 300,000,000 / 12,000,000 = 25%.
            if (total > 0) {
                percent = (int) ((downloaded * 100L) / total);
            }
            if (progressUpdate != null) {
                progressUpdate.setProgress(percent);
            }
            if (tvUpdateProgressValue != null) {
                tvUpdateProgressValue.setText(percent + "%");
            }

            // Failure stops polling and offers retry. Success finalizes just as the broadcast
            // would, and the shared flag makes the two paths run it once.
            if (status == DownloadManager.STATUS_FAILED) {
                showDownloadFailed(getString(R.string.app_update_download_failed));
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handleDownloadFinished();
            } else if (status == DownloadManager.STATUS_PAUSED) {
                updateStatus(getString(R.string.app_update_download_paused));
            } else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                updateStatus(getString(R.string.app_update_downloading));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-reads the row because the completion broadcast alone doesn't say whether the download
     * succeeded.
     */
    private void handleDownloadFinished() {
        if (downloadFinalized) return;
        downloadFinalized = true;
        // Polling stops here, before any outcome, so no further poll can reach this method during
        // this attempt.
        progressHandler.removeCallbacks(progressRunnable);

        if (downloadManager == null || currentDownloadId <= 0L) {
            showDownloadFailed(getString(R.string.app_update_download_failed));
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(currentDownloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                showDownloadFailed(getString(R.string.app_update_download_failed));
                return;
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                showDownloadFailed(getString(R.string.app_update_download_failed));
                return;
            }

            // Prefers the file path DownloadManager reports. If that can't be turned into a File,
            // the requested destination is kept.
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            File finalFile = resolveDownloadedFile(localUri);
            if (finalFile != null) {
                downloadedApkFile = finalFile;
            }
        } catch (Exception e) {
            showDownloadFailed(getString(R.string.app_update_download_failed));
            return;
        }

        // Forced to 100% because the last poll may have run before the final bytes arrived.
        if (progressUpdate != null) {
            progressUpdate.setProgress(100);
        }
        if (tvUpdateProgressValue != null) {
            tvUpdateProgressValue.setText("100%");
        }
        updateStatus(getString(R.string.app_update_download_complete));
        triggerInstall();
    }

    /**
     * Checks run in this order: the file exists, its signature matches, install permission is
     * granted, then the installer is launched.
     */
    private void triggerInstall() {
        if (installTriggered) return;
        if (downloadedApkFile == null || !downloadedApkFile.exists()) {
            showDownloadFailed(getString(R.string.app_update_download_failed));
            return;
        }
        // The APK must carry this app's package name and the same signatures as the installed
        // copy.
        if (!isSignedAsThisApp(downloadedApkFile)) {
            showDownloadFailed(getString(R.string.app_update_download_failed));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            // onResume re-enters this method once the user grants the permission and returns.
            waitingUnknownSourcesPermission = true;
            updateStatus(getString(R.string.app_update_allow_unknown_sources));
            openUnknownSourcesSettings();
            return;
        }

        // Wraps the file in a content URI under the authority package name plus .fileprovider, so
        // the installer can read it.
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadedApkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant gives the installer access to the content URI. The new-task flag starts
        // it in its own task.
        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Set before starting the activity, so a resume during installation can't launch it
            // twice. It is cleared again if no activity handles the intent.
            installTriggered = true;
            updateStatus(getString(R.string.app_update_waiting_install));
            startActivity(installIntent);
        } catch (ActivityNotFoundException e) {
            installTriggered = false;
            showDownloadFailed(getString(R.string.app_update_install_unavailable));
        }
    }

    private void openUnknownSourcesSettings() {
        try {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // The package: URI opens the settings page for this app instead of the general list.
            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(settingsIntent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.app_update_unknown_sources_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears downloadFinalized and installTriggered so that a retried download can finalize and
     * install again.
     */
    private void showDownloadFailed(String message) {
        updateStatus(message);
        if (btnRetryDownload != null) {
            btnRetryDownload.setVisibility(View.VISIBLE);
        }
        downloadFinalized = false;
        installTriggered = false;
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * A file URI returns its path, and text with no scheme is taken as a path as-is. Any other
     * scheme, such as content, gives null.
     */
    private File resolveDownloadedFile(String localUriRaw) {
        if (TextUtils.isEmpty(localUriRaw)) return null;
        try {
            Uri localUri = Uri.parse(localUriRaw);
            if ("file".equals(localUri.getScheme())) {
                String path = localUri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    return new File(path);
                }
            } else if (TextUtils.isEmpty(localUri.getScheme())) {
                return new File(localUriRaw);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package name and signatures straight from the APK file without installing
            // it.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archive.signatures;
            Signature[] installedSignatures = installed.signatures;
            if (archiveSignatures == null || archiveSignatures.length == 0
                    || installedSignatures == null || installedSignatures.length == 0) {
                return false;
            }
            // Compares the two arrays element by element in order, so they must have the same
            // length and the same signatures in the same positions. Any exception counts as a
            // mismatch.
            return Arrays.equals(archiveSignatures, installedSignatures);
        } catch (Exception e) {
            return false;
        }
    }

    private void updateStatus(String message) {
        if (tvUpdateStatus != null) {
            tvUpdateStatus.setText(message);
        }
    }

    private boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String normalized = url.trim().toLowerCase();
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }
}
