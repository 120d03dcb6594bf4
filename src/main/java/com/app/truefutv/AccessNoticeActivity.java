/*
 * Shows a full-screen access notice whose content depends on the notice_type extra: a
 * welcome-trial message or an expired-membership message. The trial branch clears the pending
 * notice and the expired gate and lets the user close the screen. The expired branch offers the
 * purchase flow and, when enabled, a rewarded ad that grants a platform unlock and opens a success
 * screen. An OK result from that success screen, or a plan or unlock found on resume, closes this
 * notice.
 */
package com.app.truefutv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.util.PurchaseRedirectHelper;
import com.app.util.RewardUnlockAds;
import com.app.util.StatusBarUtil;

public class AccessNoticeActivity extends BaseActivity {

    public static final String EXTRA_NOTICE_TYPE = "notice_type";
    /**
     * Request code for the success screen, matched in onActivityResult so only its OK result
     * closes this notice.
     */
    private static final int REQUEST_REWARD_UNLOCK_SUCCESS = 4201;
    /**
     * Unlock length, used both for the unlock stored in MyApplication and for the unlock_hours
     * extra shown by the success screen.
     */
    private static final int PLATFORM_UNLOCK_HOURS = 2;

    private MyApplication myApplication;
    private String noticeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_notice);

        myApplication = MyApplication.getInstance();
        // May be null when the extra is absent, which sends the screen into the expired-membership
        // branch below.
        noticeType = getIntent().getStringExtra(EXTRA_NOTICE_TYPE);

        TextView titleView = findViewById(R.id.tvNoticeTitle);
        TextView messageView = findViewById(R.id.tvNoticeMessage);
        TextView badgeView = findViewById(R.id.tvNoticeBadge);
        ImageView iconView = findViewById(R.id.ivNoticeIcon);
        View rewardButton = findViewById(R.id.btnNoticeReward);
        View dismissButton = findViewById(R.id.btnNoticeDismiss);
        TextView primaryButton = findViewById(R.id.btnNoticeContinue);
        // Same view as rewardButton, held as a TextView so the ad callbacks can toggle its enabled
        // state.
        TextView btnReward = findViewById(R.id.btnNoticeReward);

        if ("welcome_trial".equals(noticeType)) {
            myApplication.clearPendingAccessNotice();
            myApplication.clearMembershipExpiredGate();
            badgeView.setText(getString(R.string.access_notice_badge_trial));
            iconView.setImageResource(R.drawable.ic_streaming_plan);
            titleView.setText(myApplication.getWelcomeTrialTitle());
            messageView.setText(myApplication.getWelcomeTrialMessage());
            primaryButton.setText(myApplication.getWelcomeTrialButtonText());
            rewardButton.setVisibility(View.GONE);
            primaryButton.setOnClickListener(v -> finish());
        } else {
            myApplication.clearPendingAccessNotice();
            badgeView.setText(getString(R.string.access_notice_badge_expired));
            iconView.setImageResource(R.drawable.ic_streaming_lock);
            titleView.setText(myApplication.getMembershipExpiredTitle());
            messageView.setText(myApplication.getMembershipExpiredMessage());
            primaryButton.setText(myApplication.getMembershipExpiredButtonText());
            primaryButton.setOnClickListener(v -> PurchaseRedirectHelper.openPurchaseFlow(this, myApplication));

            boolean rewardUnlockEnabled = myApplication.isRewardUnlockEnabled();
            rewardButton.setVisibility(rewardUnlockEnabled ? View.VISIBLE : View.GONE);
            if (rewardUnlockEnabled) {
                btnReward.setOnClickListener(v -> {
                    // Disabled so repeated taps cannot request several ads; it is re-enabled only
                    // when no ad is available, and stays disabled after a reward.
                    btnReward.setEnabled(false);
                    RewardUnlockAds.showRewardUnlockAd(this, new RewardUnlockAds.Callback() {
                        @Override
                        public void onRewardEarned() {
                            // The unlock is stored and the gate cleared before the success screen
                            // opens, so onResume sees the unlock when the user returns.
                            myApplication.setPlatformRewardUnlocked(PLATFORM_UNLOCK_HOURS);
                            myApplication.clearMembershipExpiredGate();
                            Intent intent = new Intent(AccessNoticeActivity.this, RewardUnlockSuccessActivity.class);
                            intent.putExtra("unlock_hours", PLATFORM_UNLOCK_HOURS);
                            intent.putExtra("is_platform_unlock", true);
                            startActivityForResult(intent, REQUEST_REWARD_UNLOCK_SUCCESS);
                        }

                        @Override
                        public void onUnavailable() {
                            btnReward.setEnabled(true);
                            Toast.makeText(AccessNoticeActivity.this, getString(R.string.reward_ad_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            }
        }

        // Dismiss closes the notice in both branches without changing membership state.
        dismissButton.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only an exact "membership_expired" type closes itself here, for example on return from
        // the purchase flow with an active plan; a null type reaches the expired branch but never
        // closes this way.
        if ("membership_expired".equals(noticeType)
                && myApplication != null
                && (myApplication.hasActivePlan() || myApplication.isPlatformRewardUnlocked())) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REWARD_UNLOCK_SUCCESS && resultCode == RESULT_OK) {
            finish();
        }
    }
}
