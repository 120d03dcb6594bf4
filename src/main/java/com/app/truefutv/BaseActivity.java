package com.app.truefutv;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class BaseActivity extends AppCompatActivity {

    /**
     * Hides the status and navigation bars for full-screen playback. A swipe from the edge shows
     * them for a moment.
     */
    protected void enterImmersivePlayerMode() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    protected void exitImmersivePlayerMode() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Opens the membership-expired notice when the gate is armed. Returns true when the notice
     * was opened, so the caller stops what it was about to show.
     */
    protected boolean showMembershipExpiredNoticeIfNeeded(MyApplication myApplication) {
        if (myApplication == null || !myApplication.shouldShowMembershipExpiredGate()) {
            return false;
        }
        Intent intent = new Intent(this, AccessNoticeActivity.class);
        intent.putExtra("notice_type", MyApplication.ACCESS_NOTICE_TYPE_MEMBERSHIP_EXPIRED);
        startActivity(intent);
        return true;
    }
}
