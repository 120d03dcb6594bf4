/*
 * Shows a panel for locked content that offers a subscription or an unlock by watching rewarded
 * ads, on two tracks: one for a single post (postId/postType) and one for the whole platform.
 * onCreateView reads the arguments and the reward counts and hours cached on MyApplication, fills
 * the texts, then refreshes them through PlayerSettingsRepository. Each earned ad bumps a counter
 * kept on MyApplication. When the required count is reached, the unlock is recorded and
 * RewardUnlockSuccessActivity is opened for a result. notifyPremiumUnlocked shows a toast and
 * tells the host activity through PremiumUnlockListener, at most once per fragment instance.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.item.PlayerSettings;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.RewardUnlockSuccessActivity;
import com.app.truefutv.SignInActivity;
import com.app.util.PlayerSettingsRepository;
import com.app.util.PurchaseRedirectHelper;
import com.app.util.RewardUnlockAds;

import java.util.Locale;

public class PremiumContentFragment extends Fragment {

    /**
     * Matched in onActivityResult. Both the per-post and the platform flow launch the success
     * screen with this same code, so the result handler treats them alike.
     */
    private static final int REQUEST_REWARD_UNLOCK_SUCCESS = 1019;
    /**
     * Platform unlocks always use this fixed duration, whatever value unlockHours holds for
     * per-post unlocks.
     */
    private static final int PLATFORM_UNLOCK_HOURS = 2;

    private String postId;
    private String postType;
    private MyApplication myApplication;
    /**
     * Number of ads needed for the per-post unlock. The default of 1 lasts only until onCreateView
     * reads the value from MyApplication.
     */
    private int requiredAdsCount = 1;
    /**
     * Every assignment in this class copies requiredAdsCount, so both tracks currently need the
     * same number of ads.
     */
    private int platformRequiredAdsCount = 1;
    private int unlockHours = 1;
    /**
     * Set on the first call to notifyPremiumUnlocked. The toast and listener callback fire once
     * per instance, even when onCreateView and onActivityResult both report an unlock.
     */
    private boolean premiumUnlockNotified = false;

    private Button btnSubscribeNow;
    private Button btnWatchAdUnlock;
    private Button btnWatchPlatformAdUnlock;
    private TextView tvRewardTitle;
    private TextView tvRewardDescription;
    private TextView tvRewardProgress;
    private TextView tvRewardPanelSubtitle;
    private TextView tvRewardBenefits;
    private TextView tvRewardOr;
    private TextView tvContentRewardTitle;
    private TextView tvPlatformRewardTitle;
    private TextView tvPlatformRewardDescription;
    private TextView tvPlatformRewardProgress;
    private View contentRewardContainer;
    private View platformRewardContainer;
    private Button btnClosePanel;

    /**
     * Stores the identifiers in the arguments bundle so they survive fragment recreation.
     * onCreateView reads them back under the same "postId" and "postType" keys.
     */
    public static PremiumContentFragment newInstance(String postId, String postType) {
        PremiumContentFragment premiumContentFragment = new PremiumContentFragment();
        Bundle args = new Bundle();
        args.putString("postId", postId);
        args.putString("postType", postType);
        premiumContentFragment.setArguments(args);
        return premiumContentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_premium_content, container, false);

        // Without arguments, postId and postType stay null and are passed on as null to the
        // MyApplication lookups and to the listener.
        if (getArguments() != null) {
            postId = getArguments().getString("postId");
            postType = getArguments().getString("postType");
        }

        myApplication = MyApplication.getInstance();
        btnSubscribeNow = root.findViewById(R.id.btn_subscribe_now);
        btnWatchAdUnlock = root.findViewById(R.id.btn_watch_ad_unlock);
        btnWatchPlatformAdUnlock = root.findViewById(R.id.btn_watch_ad_unlock_platform);
        tvRewardTitle = root.findViewById(R.id.tv_reward_title);
        tvRewardDescription = root.findViewById(R.id.tv_reward_description);
        tvRewardProgress = root.findViewById(R.id.tv_reward_progress);
        tvRewardPanelSubtitle = root.findViewById(R.id.text);
        tvRewardBenefits = root.findViewById(R.id.tv_premium_benefits);
        tvRewardOr = root.findViewById(R.id.tv_unlock_or);
        tvContentRewardTitle = root.findViewById(R.id.tv_content_reward_title);
        tvPlatformRewardTitle = root.findViewById(R.id.tv_platform_reward_title);
        tvPlatformRewardDescription = root.findViewById(R.id.tv_platform_reward_description);
        tvPlatformRewardProgress = root.findViewById(R.id.tv_platform_reward_progress);
        contentRewardContainer = root.findViewById(R.id.content_reward_container);
        platformRewardContainer = root.findViewById(R.id.platform_reward_container);
        btnClosePanel = root.findViewById(R.id.btn_close_premium_panel);
        // Values already cached on MyApplication are used first so the panel can render at once.
        // syncRewardSettingsFromAdmin may replace them after its fetch completes.
        requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
        platformRequiredAdsCount = requiredAdsCount;
        unlockHours = myApplication.getRewardUnlockHours();
        bindDynamicRewardTexts();

        // If either unlock is already active, the host is notified straight away. The rest of the
        // panel is still built and wired below.
        if (myApplication.isPlatformRewardUnlocked() || myApplication.isContentRewardUnlocked(postId, postType)) {
            notifyPremiumUnlocked();
        }
        // Runs after bindDynamicRewardTexts, so when ads remain, the progress labels set here
        // replace the admin-configured button texts.
        updateRewardUnlockUi(myApplication.isRewardUnlockEnabled());
        syncRewardSettingsFromAdmin();

        btnSubscribeNow.setOnClickListener(v -> openSubscriptionFlow());

        btnWatchAdUnlock.setOnClickListener(v -> startRewardUnlockFlow());

        btnWatchPlatformAdUnlock.setOnClickListener(v -> startPlatformRewardUnlockFlow());

        // Closing goes through the activity's back handling rather than removing this fragment
        // directly.
        btnClosePanel.setOnClickListener(v -> requireActivity().onBackPressed());

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Buttons are re-enabled for every result, including a cancel. The earned-reward path
        // leaves them disabled when it opens the success screen.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REWARD_UNLOCK_SUCCESS && resultCode == android.app.Activity.RESULT_OK) {
            notifyPremiumUnlocked();
        }
        // Restore buttons after return from success/cancel.
        if (btnWatchAdUnlock != null) {
            btnWatchAdUnlock.setEnabled(true);
        }
        if (btnWatchPlatformAdUnlock != null) {
            btnWatchPlatformAdUnlock.setEnabled(true);
        }
    }

    /**
     * Fetches fresh settings and re-derives the counts, hours and texts. On error it re-reads
     * whatever MyApplication already holds, so the panel reflects the last stored values. Both
     * callbacks return early when the fragment is no longer added, because getString and the views
     * need an attached fragment.
     */
    private void syncRewardSettingsFromAdmin() {
        if (!isAdded()) {
            return;
        }
        PlayerSettingsRepository playerSettingsRepository = new PlayerSettingsRepository();
        playerSettingsRepository.fetch(myApplication, new PlayerSettingsRepository.Callback() {
            @Override
            public void onLoaded(com.app.item.PlayerSettings settings) {
                if (!isAdded()) {
                    return;
                }
                // Saved first because the getters below read from MyApplication, not from the
                // settings object passed in.
                myApplication.savePlayerSettings(settings);
                requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
                platformRequiredAdsCount = requiredAdsCount;
                unlockHours = myApplication.getRewardUnlockHours();
                bindDynamicRewardTexts();
                updateRewardUnlockUi(myApplication.isRewardUnlockEnabled());
            }

            @Override
            public void onError(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
                platformRequiredAdsCount = requiredAdsCount;
                unlockHours = myApplication.getRewardUnlockHours();
                bindDynamicRewardTexts();
                updateRewardUnlockUi(myApplication.isRewardUnlockEnabled());
            }
        });
    }

    /**
     * Returns without changes if any of the views it touches is missing. When disabled, only the
     * title and both reward containers are hidden, leaving subscribing as the visible option.
     */
    private void updateRewardUnlockUi(boolean enabled) {
        if (tvRewardTitle == null || tvRewardDescription == null || tvRewardProgress == null
                || tvPlatformRewardDescription == null || tvPlatformRewardProgress == null
                || contentRewardContainer == null || platformRewardContainer == null || btnWatchAdUnlock == null
                || btnWatchPlatformAdUnlock == null) {
            return;
        }
        if (!enabled) {
            tvRewardTitle.setVisibility(View.GONE);
            contentRewardContainer.setVisibility(View.GONE);
            platformRewardContainer.setVisibility(View.GONE);
            return;
        }

        tvRewardTitle.setVisibility(View.VISIBLE);
        contentRewardContainer.setVisibility(View.VISIBLE);
        platformRewardContainer.setVisibility(View.VISIBLE);
        com.app.item.PlayerSettings settings = myApplication.getPlayerSettings();
        // A null settings object gives an empty template, which makes formatRewardTemplate fall
        // back to the localized string resource.
        String contentTemplate = settings == null ? "" : settings.getRewardContentDescriptionTemplate();
        String platformTemplate = settings == null ? "" : settings.getRewardPlatformDescriptionTemplate();
        tvRewardDescription.setText(formatRewardTemplate(contentTemplate,
                getString(R.string.reward_unlock_description, requiredAdsCount), requiredAdsCount, unlockHours));
        // The platform description is formatted with PLATFORM_UNLOCK_HOURS, not with unlockHours.
        tvPlatformRewardDescription.setText(formatRewardTemplate(platformTemplate,
                getString(R.string.reward_unlock_description_platform, platformRequiredAdsCount, PLATFORM_UNLOCK_HOURS),
                platformRequiredAdsCount, PLATFORM_UNLOCK_HOURS));
        updateRewardProgress();
    }

    /**
     * Logged-in users go straight to the purchase flow. Others get a toast and the sign-in screen,
     * which is sent postId, postType and isOtherScreen along with the intent.
     */
    private void openSubscriptionFlow() {
        if (myApplication.getIsLogin()) {
            PurchaseRedirectHelper.openPurchaseFlow(requireActivity(), myApplication);
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.login_first), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isOtherScreen", true);
        intent.putExtra("postId", postId);
        intent.putExtra("postType", postType);
        startActivity(intent);
    }

    private void startRewardUnlockFlow() {
        if (!isAdded()) {
            return;
        }
        // Disabled before the ad shows so a second tap cannot start another ad. Every callback
        // branch that does not open the success screen re-enables it.
        btnWatchAdUnlock.setEnabled(false);
        RewardUnlockAds.showRewardUnlockAd(requireActivity(), new RewardUnlockAds.Callback() {
            @Override
            public void onRewardEarned() {
                if (!isAdded()) {
                    return;
                }
                // Example: with requiredAdsCount 3, a returned progress of 2 gives remaining 1, so
                // a toast asks for one more ad. A progress of 3 or more gives 0 (clamped by max)
                // and unlocks.
                int newProgress = myApplication.incrementRewardAdProgress(postId, postType);
                int remaining = Math.max(0, requiredAdsCount - newProgress);
                if (remaining == 0) {
                    // The unlock is recorded and this post's counter cleared before the success
                    // screen opens. A later updateRewardProgress therefore reads the cleared
                    // counter instead of a full one.
                    myApplication.setContentRewardUnlocked(postId, postType, unlockHours);
                    myApplication.clearRewardAdProgress(postId, postType);
                    Intent intent = new Intent(requireActivity(), RewardUnlockSuccessActivity.class);
                    intent.putExtra("unlock_hours", unlockHours);
                    intent.putExtra("is_platform_unlock", false);
                    startActivityForResult(intent, REQUEST_REWARD_UNLOCK_SUCCESS);
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.reward_unlock_wait_more, remaining), Toast.LENGTH_SHORT).show();
                    // Refreshes the progress label and button text so they show the new count
                    // before the button becomes tappable again.
                    updateRewardProgress();
                    btnWatchAdUnlock.setEnabled(true);
                }
            }

            @Override
            public void onUnavailable() {
                if (!isAdded()) {
                    return;
                }
                btnWatchAdUnlock.setEnabled(true);
                Toast.makeText(requireActivity(), getString(R.string.reward_ad_unavailable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as startRewardUnlockFlow, but it uses the single platform-wide counter and the
     * fixed PLATFORM_UNLOCK_HOURS. It also checks the button for null before disabling it.
     */
    private void startPlatformRewardUnlockFlow() {
        if (!isAdded() || btnWatchPlatformAdUnlock == null) {
            return;
        }
        btnWatchPlatformAdUnlock.setEnabled(false);
        RewardUnlockAds.showRewardUnlockAd(requireActivity(), new RewardUnlockAds.Callback() {
            @Override
            public void onRewardEarned() {
                if (!isAdded()) {
                    return;
                }
                int newProgress = myApplication.incrementPlatformRewardAdProgress();
                int remaining = Math.max(0, platformRequiredAdsCount - newProgress);
                if (remaining == 0) {
                    // As on the per-post path, the unlock is stored and the counter cleared before
                    // the success screen is launched.
                    myApplication.setPlatformRewardUnlocked(PLATFORM_UNLOCK_HOURS);
                    myApplication.clearPlatformRewardAdProgress();
                    Intent intent = new Intent(requireActivity(), RewardUnlockSuccessActivity.class);
                    intent.putExtra("unlock_hours", PLATFORM_UNLOCK_HOURS);
                    intent.putExtra("is_platform_unlock", true);
                    startActivityForResult(intent, REQUEST_REWARD_UNLOCK_SUCCESS);
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.reward_unlock_wait_more, remaining), Toast.LENGTH_SHORT).show();
                    updateRewardProgress();
                    btnWatchPlatformAdUnlock.setEnabled(true);
                }
            }

            @Override
            public void onUnavailable() {
                if (!isAdded()) {
                    return;
                }
                btnWatchPlatformAdUnlock.setEnabled(true);
                Toast.makeText(requireActivity(), getString(R.string.reward_ad_unavailable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns early if any progress view or button is missing. When ads remain, each button shows
     * how many are left. Otherwise it shows the admin-configured label, or the default string if
     * that label is empty or settings are absent.
     */
    private void updateRewardProgress() {
        if (tvRewardProgress == null || tvPlatformRewardProgress == null || btnWatchAdUnlock == null
                || btnWatchPlatformAdUnlock == null) {
            return;
        }

        // Stored progress is clamped to the required count. Example: required 2 and stored 5 give
        // contentProgress 2 and contentRemaining 0, so the label never reads above 2/2.
        int contentProgress = Math.min(requiredAdsCount, myApplication.getRewardAdProgress(postId, postType));
        int contentRemaining = Math.max(0, requiredAdsCount - contentProgress);
        tvRewardProgress.setText(getString(R.string.reward_unlock_progress, contentProgress, requiredAdsCount));
        if (contentRemaining > 0) {
            btnWatchAdUnlock.setText(getString(R.string.reward_unlock_watch_remaining, contentRemaining));
        } else {
            com.app.item.PlayerSettings settings = myApplication.getPlayerSettings();
            if (settings != null && !TextUtils.isEmpty(settings.getRewardWatchButtonText())) {
                btnWatchAdUnlock.setText(settings.getRewardWatchButtonText());
            } else {
                btnWatchAdUnlock.setText(getString(R.string.watch_ad_unlock));
            }
        }

        // Same clamping for the platform counter. Example: required 1 and stored 0 give
        // platformProgress 0 and platformRemaining 1.
        int platformProgress = Math.min(platformRequiredAdsCount, myApplication.getPlatformRewardAdProgress());
        int platformRemaining = Math.max(0, platformRequiredAdsCount - platformProgress);
        tvPlatformRewardProgress.setText(getString(R.string.reward_unlock_platform_progress, platformProgress,
                platformRequiredAdsCount));
        if (platformRemaining > 0) {
            btnWatchPlatformAdUnlock.setText(getString(R.string.reward_unlock_watch_platform_remaining, platformRemaining));
        } else {
            com.app.item.PlayerSettings settings = myApplication.getPlayerSettings();
            if (settings != null && !TextUtils.isEmpty(settings.getRewardWatchPlatformButtonText())) {
                btnWatchPlatformAdUnlock.setText(settings.getRewardWatchPlatformButtonText());
            } else {
                btnWatchPlatformAdUnlock.setText(getString(R.string.watch_ad_unlock_platform));
            }
        }
    }

    private void notifyPremiumUnlocked() {
        // The getActivity check guards both the toast and the listener cast while the fragment is
        // detached.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (premiumUnlockNotified) {
            return;
        }
        premiumUnlockNotified = true;
        // When both unlocks are active, the platform message wins.
        if (myApplication.isPlatformRewardUnlocked()) {
            Toast.makeText(requireActivity(), getString(R.string.reward_platform_unlocked_for_hours, PLATFORM_UNLOCK_HOURS),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireActivity(), getString(R.string.reward_unlocked_for_hours, unlockHours), Toast.LENGTH_SHORT).show();
        }
        // A host that does not implement the listener gets only the toast.
        if (getActivity() instanceof PremiumUnlockListener) {
            ((PremiumUnlockListener) getActivity()).onPremiumUnlockedByReward(postId, postType);
        }
    }

    /**
     * Implemented by the host activity to react when a reward unlock makes this content available.
     */
    public interface PremiumUnlockListener {
        void onPremiumUnlockedByReward(String postId, String postType);
    }

    /**
     * Replaces layout texts only with non-empty admin values, so a missing or empty field keeps
     * the current text. With no settings loaded, nothing changes.
     */
    private void bindDynamicRewardTexts() {
        com.app.item.PlayerSettings settings = myApplication.getPlayerSettings();
        if (settings == null) {
            return;
        }
        if (tvRewardTitle != null && !TextUtils.isEmpty(settings.getRewardPanelTitle())) {
            tvRewardTitle.setText(settings.getRewardPanelTitle());
        }
        if (tvRewardPanelSubtitle != null && !TextUtils.isEmpty(settings.getRewardPanelSubtitle())) {
            tvRewardPanelSubtitle.setText(settings.getRewardPanelSubtitle());
        }
        if (tvRewardBenefits != null && !TextUtils.isEmpty(settings.getRewardBenefitsText())) {
            tvRewardBenefits.setText(settings.getRewardBenefitsText());
        }
        if (tvRewardOr != null && !TextUtils.isEmpty(settings.getRewardOrText())) {
            tvRewardOr.setText(settings.getRewardOrText());
        }
        if (tvContentRewardTitle != null && !TextUtils.isEmpty(settings.getRewardContentTitle())) {
            tvContentRewardTitle.setText(settings.getRewardContentTitle());
        }
        if (tvPlatformRewardTitle != null && !TextUtils.isEmpty(settings.getRewardPlatformTitle())) {
            tvPlatformRewardTitle.setText(settings.getRewardPlatformTitle());
        }
        if (btnWatchAdUnlock != null && !TextUtils.isEmpty(settings.getRewardWatchButtonText())) {
            btnWatchAdUnlock.setText(settings.getRewardWatchButtonText());
        }
        if (btnWatchPlatformAdUnlock != null && !TextUtils.isEmpty(settings.getRewardWatchPlatformButtonText())) {
            btnWatchPlatformAdUnlock.setText(settings.getRewardWatchPlatformButtonText());
        }
        if (btnClosePanel != null && !TextUtils.isEmpty(settings.getRewardCloseButtonText())) {
            btnClosePanel.setText(settings.getRewardCloseButtonText());
        }
    }

    /**
     * Picks the text in steps. An empty template returns the fallback, and a template without % is
     * returned as is. Otherwise the template is formatted with the ad count and the hour count, in
     * that order.
     */
    private String formatRewardTemplate(String template, String fallback, int requiredAds, int unlockHourCount) {
        if (TextUtils.isEmpty(template)) {
            return fallback;
        }
        if (!template.contains("%")) {
            return template;
        }
        try {
            return String.format(Locale.getDefault(), template, requiredAds, unlockHourCount);
        } catch (Exception ignored) {
            // If the specifiers don't fit two int arguments, formatting throws. The retry passes
            // the ad count alone, and if that also throws, the raw template is shown.
            try {
                return String.format(Locale.getDefault(), template, requiredAds);
            } catch (Exception ignored2) {
                return template;
            }
        }
    }
}
