package com.app.truefutv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.app.fragment.PremiumContentDialogFragment;
import com.app.util.NetworkUtils;
import com.app.util.WatchListClickListener;

import org.json.JSONObject;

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
     * The player section fills the screen in the given landscape orientation; the details and
     * the toolbar hide.
     */
    protected void showPlayerFullScreen(View details, View toolbar, View playerSection, int orientation) {
        details.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        enterImmersivePlayerMode();
        playerSection.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(orientation);
    }

    /**
     * Back to portrait: the details and the toolbar show again and the player section returns to
     * its 16:9 box once the orientation has changed.
     */
    protected void showPlayerInline(View details, View toolbar, View playerSection) {
        details.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        exitImmersivePlayerMode();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        playerSection.post(() -> applyPlayerSectionSize(playerSection));
    }

    /**
     * The player section takes a 16:9 box of the screen width.
     */
    protected void applyPlayerSectionSize(View playerSection) {
        int playerHeight = Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
        playerSection.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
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

    /**
     * Saves the plan status a details reply carries at its root. Returns true when the signed-in
     * user has an active plan.
     */
    protected boolean readPlanStatus(MyApplication myApplication, JSONObject objJson) {
        if (objJson.has("user_plan_status")) {
            myApplication.saveUserPlanStatus(objJson.optBoolean("user_plan_status", false));
        }
        return myApplication.getIsLogin() && myApplication.hasActivePlan();
    }

    /**
     * True while the screen is closing, or when the membership-expired notice was opened in place
     * of the premium offer.
     */
    protected boolean isPremiumOfferBlocked(MyApplication myApplication) {
        if (isFinishing() || isDestroyed()) {
            return true;
        }
        return myApplication.getIsLogin() && showMembershipExpiredNoticeIfNeeded(myApplication);
    }

    /**
     * The tag lookup stops repeated taps from stacking two dialogs.
     */
    protected void openPremiumContentDialog(MyApplication myApplication, String postId, String postType) {
        if (isPremiumOfferBlocked(myApplication)) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("PremiumContentDialog") != null) {
            return;
        }
        PremiumContentDialogFragment.newInstance(postId, postType).show(getSupportFragmentManager(), "PremiumContentDialog");
    }

    /**
     * Logged-out users go to sign-in with the title's id and type. applyWatch receives the current
     * state; the listener gets the new one.
     */
    protected void toggleWatchList(MyApplication myApplication, String postId, String postType,
                                   boolean isInWatchList, WatchListClickListener listener) {
        if (!myApplication.getIsLogin()) {
            Toast.makeText(this, getString(R.string.login_first_watch_list), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, SignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isOtherScreen", true);
            intent.putExtra("postId", postId);
            intent.putExtra("postType", postType);
            startActivity(intent);
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            return;
        }
        new WatchList(this).applyWatch(isInWatchList, postId, postType, listener);
    }

    protected void bindWatchListIcon(ImageView icon, boolean isInWatchList) {
        icon.setImageResource(isInWatchList ? R.drawable.ic_watch_list_remove : R.drawable.ic_quick_add);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.white));
    }
}
