/*
 * Shows a full-screen panel that offers two ways past premium content: buying a subscription, or
 * watching rewarded ads to unlock either one post (postId/postType) for unlockHours or the whole
 * platform for a fixed two hours. onCreateView reads the arguments and binds the views. It fills
 * the texts from the PlayerSettings cached in MyApplication, then refreshes them through
 * PlayerSettingsRepository and binds them again. Ad counters and unlock state are read and written
 * through MyApplication. When a counter reaches its required count, the unlock is recorded and
 * RewardUnlockSuccessActivity is started for a result. An OK result leads to
 * notifyPremiumUnlocked, which shows a toast, tells a listening activity and dismisses the panel.
 * The panel has an intro step and a reward-choice step, tracked by showingRewardChoiceStep, which
 * also decides whether the close button goes back or dismisses.
 */
package com.app.fragment;

import android.app.Activity;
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
import androidx.fragment.app.DialogFragment;

import com.app.item.PlayerSettings;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.RewardUnlockSuccessActivity;
import com.app.truefutv.SignInActivity;
import com.app.util.PlayerSettingsRepository;
import com.app.util.PurchaseRedirectHelper;
import com.app.util.RewardUnlockAds;

import java.util.Locale;

public class PremiumContentDialogFragment extends DialogFragment {

    public static final String TAG = "PremiumContentDialog";
    /**
     * The content and platform flows share this request code, so onActivityResult cannot tell
     * which unlock just succeeded; it only checks for RESULT_OK.
     */
    private static final int REQUEST_REWARD_UNLOCK_SUCCESS = 1019;
    /**
     * The platform unlock length is fixed here, unlike unlockHours, which comes from MyApplication
     * and can change after the settings refresh.
     */
    private static final int PLATFORM_UNLOCK_HOURS = 2;

    private String postId = "";
    private String postType = "";
    private String customTitle = "";
    private String customSubtitle = "";
    private String customBenefits = "";
    /**
     * Set to true only by newSubscriptionOnlyInstance. It keeps the reward UI hidden on each
     * updateRewardUnlockUi call and hides the reward entry button in applyCustomTexts.
     */
    private boolean subscriptionOnly = false;
    private MyApplication myApplication;
    private int requiredAdsCount = 1;
    /**
     * Each assignment below copies requiredAdsCount, so the platform target always equals the
     * per-post target.
     */
    private int platformRequiredAdsCount = 1;
    private int unlockHours = 1;
    /**
     * Makes notifyPremiumUnlocked act once, even if it is reached from both onCreateView and
     * onActivityResult.
     */
    private boolean premiumUnlockNotified = false;
    /**
     * While true, the close button shows the Back label and returns to the intro step instead of
     * dismissing.
     */
    private boolean showingRewardChoiceStep = false;
    /**
     * Starts as the layout's close label and is replaced by the admin close text when one is set.
     * updateCloseButtonState restores it on leaving the choice step.
     */
    private String defaultCloseButtonText = "";
    private Button btnSubscribeNow;
    private Button btnOpenRewardOptions;
    private View introStepContainer;
    private Button btnWatchAdUnlock;
    private Button btnWatchPlatformAdUnlock;
    private Button btnClosePanel;
    private View rewardChoiceContainer;
    private View contentRewardContainer;
    private View platformRewardContainer;
    private TextView tvRewardTitle;
    private TextView tvRewardDescription;
    private TextView tvRewardProgress;
    private TextView tvRewardPanelSubtitle;
    private TextView tvRewardBenefits;
    private TextView tvRewardOr;
    private TextView tvRewardChoiceTitle;
    private TextView tvRewardChoiceSubtitle;
    private TextView tvContentRewardTitle;
    private TextView tvPlatformRewardDescription;
    private TextView tvPlatformRewardProgress;
    private TextView tvPlatformRewardTitle;

    /**
     * The arguments are read back in onCreateView. The custom text keys are absent here, so they
     * read as empty and subscriptionOnly reads as false.
     */
    public static PremiumContentDialogFragment newInstance(String postId, String postType) {
        PremiumContentDialogFragment fragment = new PremiumContentDialogFragment();
        Bundle args = new Bundle();
        args.putString("postId", postId);
        args.putString("postType", postType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets subscriptionOnly, which hides the reward options whatever the settings say. Non-empty
     * custom texts override the admin panel title, subtitle and benefits.
     */
    public static PremiumContentDialogFragment newSubscriptionOnlyInstance(String postId, String postType, String customTitle, String customSubtitle, String customBenefits) {
        PremiumContentDialogFragment fragment = new PremiumContentDialogFragment();
        Bundle args = new Bundle();
        args.putString("postId", postId);
        args.putString("postType", postType);
        args.putString("customTitle", customTitle);
        args.putString("customSubtitle", customSubtitle);
        args.putString("customBenefits", customBenefits);
        args.putBoolean("subscriptionOnly", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the MATCH_PARENT layout and transparent background set in onStart, this
        // lets the layout cover the whole screen with no dialog chrome.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium_content, container, false);

        if (getArguments() != null) {
            // Each argument falls back to an empty string or false, so the post identifiers are
            // never null later.
            postId = getArguments().getString("postId", "");
            postType = getArguments().getString("postType", "");
            customTitle = getArguments().getString("customTitle", "");
            customSubtitle = getArguments().getString("customSubtitle", "");
            customBenefits = getArguments().getString("customBenefits", "");
            subscriptionOnly = getArguments().getBoolean("subscriptionOnly", false);
        }

        myApplication = MyApplication.getInstance();
        btnSubscribeNow = view.findViewById(R.id.btn_subscribe_now);
        btnOpenRewardOptions = view.findViewById(R.id.btn_open_reward_options);
        btnWatchAdUnlock = view.findViewById(R.id.btn_watch_ad_unlock);
        btnWatchPlatformAdUnlock = view.findViewById(R.id.btn_watch_ad_unlock_platform);
        tvRewardTitle = view.findViewById(R.id.tv_reward_title);
        tvRewardDescription = view.findViewById(R.id.tv_reward_description);
        tvRewardProgress = view.findViewById(R.id.tv_reward_progress);
        tvRewardPanelSubtitle = view.findViewById(R.id.text);
        tvRewardBenefits = view.findViewById(R.id.tv_premium_benefits);
        tvRewardOr = view.findViewById(R.id.tv_unlock_or);
        tvRewardChoiceTitle = view.findViewById(R.id.tv_reward_choice_title);
        tvRewardChoiceSubtitle = view.findViewById(R.id.tv_reward_choice_subtitle);
        tvContentRewardTitle = view.findViewById(R.id.tv_content_reward_title);
        tvPlatformRewardDescription = view.findViewById(R.id.tv_platform_reward_description);
        tvPlatformRewardProgress = view.findViewById(R.id.tv_platform_reward_progress);
        tvPlatformRewardTitle = view.findViewById(R.id.tv_platform_reward_title);
        introStepContainer = view.findViewById(R.id.intro_step_container);
        rewardChoiceContainer = view.findViewById(R.id.reward_choice_container);
        contentRewardContainer = view.findViewById(R.id.content_reward_container);
        platformRewardContainer = view.findViewById(R.id.platform_reward_container);
        btnClosePanel = view.findViewById(R.id.btn_close_premium_panel);
        // Records the layout's close label before bindDynamicRewardTexts may overwrite it.
        defaultCloseButtonText = btnClosePanel.getText() != null ? btnClosePanel.getText().toString() : "";
        // Values cached in MyApplication are used until syncRewardSettingsFromAdmin refreshes
        // them.
        requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
        platformRequiredAdsCount = requiredAdsCount;
        unlockHours = myApplication.getRewardUnlockHours();

        // Texts are bound first; showEntryStep then resets the step flag and the close label,
        // which may already hold the admin text.
        bindDynamicRewardTexts();
        showEntryStep();

        // If the post or the platform is already unlocked, the panel notifies and dismisses right
        // away. The setup below still runs on the detached view.
        if (myApplication.isPlatformRewardUnlocked() || myApplication.isContentRewardUnlocked(postId, postType)) {
            notifyPremiumUnlocked();
        }

        // The reward UI shows only when the panel is not subscription-only and MyApplication
        // reports reward unlocking as enabled.
        updateRewardUnlockUi(!subscriptionOnly && myApplication.isRewardUnlockEnabled());
        // The fetch is asynchronous; its callbacks check isAdded, so a dismissed panel ignores the
        // result.
        syncRewardSettingsFromAdmin();

        btnSubscribeNow.setOnClickListener(v -> openSubscriptionFlow());
        btnOpenRewardOptions.setOnClickListener(v -> showRewardChoiceStep());
        btnWatchAdUnlock.setOnClickListener(v -> startRewardUnlockFlow());
        btnWatchPlatformAdUnlock.setOnClickListener(v -> startPlatformRewardUnlockFlow());
        // In the choice step the close button acts as Back; only from the intro step does it
        // dismiss.
        btnClosePanel.setOnClickListener(v -> {
            if (showingRewardChoiceStep) {
                showEntryStep();
                return;
            }
            dismissAllowingStateLoss();
        });
        // Taps on the dimmed area outside the card dismiss the panel; the empty listener below
        // absorbs taps on the card itself.
        view.setOnClickListener(v -> dismissAllowingStateLoss());
        view.findViewById(R.id.premium_panel_card).setOnClickListener(v -> {
            // Keep taps inside the card from dismissing the panel.
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts as an unlock. Both watch buttons are re-enabled in any case,
        // because the success path of the ad flows returns with its button still disabled.
        if (requestCode == REQUEST_REWARD_UNLOCK_SUCCESS && resultCode == Activity.RESULT_OK) {
            notifyPremiumUnlocked();
        }
        if (btnWatchAdUnlock != null) {
            btnWatchAdUnlock.setEnabled(true);
        }
        if (btnWatchPlatformAdUnlock != null) {
            btnWatchPlatformAdUnlock.setEnabled(true);
        }
    }

    /**
     * Both callbacks re-read the ad count and hours from MyApplication and rebind. onError does
     * this without saving anything, so the UI keeps the previously cached settings.
     */
    private void syncRewardSettingsFromAdmin() {
        if (!isAdded()) {
            return;
        }

        new PlayerSettingsRepository().fetch(myApplication, new PlayerSettingsRepository.Callback() {
            @Override
            public void onLoaded(PlayerSettings settings) {
                if (!isAdded()) return;
                // Settings are saved before the getters are called, so the new count, hours and
                // templates take effect in the same pass.
                myApplication.savePlayerSettings(settings);
                requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
                platformRequiredAdsCount = requiredAdsCount;
                unlockHours = myApplication.getRewardUnlockHours();
                bindDynamicRewardTexts();
                updateRewardUnlockUi(!subscriptionOnly && myApplication.isRewardUnlockEnabled());
            }

            @Override
            public void onError(Throwable throwable) {
                if (!isAdded()) return;
                requiredAdsCount = myApplication.getRewardUnlockRequiredAds();
                platformRequiredAdsCount = requiredAdsCount;
                unlockHours = myApplication.getRewardUnlockHours();
                bindDynamicRewardTexts();
                updateRewardUnlockUi(!subscriptionOnly && myApplication.isRewardUnlockEnabled());
            }
        });
    }

    /**
     * Returns quietly if any required view is missing. When hidden, it clears the choice-step flag
     * and fixes the close label so the Back behaviour does not linger.
     */
    private void updateRewardUnlockUi(boolean visible) {
        if (tvRewardTitle == null || tvRewardDescription == null || tvRewardProgress == null
                || tvPlatformRewardDescription == null || tvPlatformRewardProgress == null
                || btnOpenRewardOptions == null || rewardChoiceContainer == null
                || contentRewardContainer == null
                || platformRewardContainer == null
                || btnWatchAdUnlock == null || btnWatchPlatformAdUnlock == null) {
            return;
        }
        if (!visible) {
            btnOpenRewardOptions.setVisibility(View.GONE);
            rewardChoiceContainer.setVisibility(View.GONE);
            showingRewardChoiceStep = false;
            updateCloseButtonState();
            return;
        }

        // The choice container is not shown here; it becomes visible only if the user is already
        // in the choice step.
        tvRewardTitle.setVisibility(View.VISIBLE);
        btnOpenRewardOptions.setVisibility(View.VISIBLE);
        contentRewardContainer.setVisibility(View.VISIBLE);
        platformRewardContainer.setVisibility(View.VISIBLE);

        PlayerSettings settings = myApplication.getPlayerSettings();
        // Without settings both templates are empty, so formatRewardTemplate returns the
        // string-resource fallbacks.
        String contentTemplate = settings != null ? settings.getRewardContentDescriptionTemplate() : "";
        String platformTemplate = settings != null ? settings.getRewardPlatformDescriptionTemplate() : "";

        // For example, an admin template "Watch %d ads for %d hours" with 3 ads and 1 hour gives
        // "Watch 3 ads for 1 hours".
        tvRewardDescription.setText(formatRewardTemplate(
                contentTemplate,
                getString(R.string.reward_unlock_description, requiredAdsCount),
                requiredAdsCount,
                unlockHours
        ));
        tvPlatformRewardDescription.setText(formatRewardTemplate(
                platformTemplate,
                getString(R.string.reward_unlock_description_platform, platformRequiredAdsCount, PLATFORM_UNLOCK_HOURS),
                platformRequiredAdsCount,
                PLATFORM_UNLOCK_HOURS
        ));
        updateRewardProgress();
        if (showingRewardChoiceStep) {
            rewardChoiceContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A signed-in user goes straight to the purchase flow. Otherwise SignInActivity is started
     * with isOtherScreen and the post identifiers. Both paths dismiss the panel.
     */
    private void openSubscriptionFlow() {
        if (!isAdded()) {
            return;
        }
        if (myApplication.getIsLogin()) {
            PurchaseRedirectHelper.openPurchaseFlow(requireActivity(), myApplication);
            dismissAllowingStateLoss();
            return;
        }

        Toast.makeText(requireActivity(), getString(R.string.login_first), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(requireActivity(), SignInActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing SignInActivity in the task and removes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isOtherScreen", true);
        intent.putExtra("postId", postId);
        intent.putExtra("postType", postType);
        startActivity(intent);
        dismissAllowingStateLoss();
    }

    /**
     * Shows one rewarded ad toward unlocking this post. The button stays disabled while the ad
     * runs to block double taps. It is re-enabled on partial progress, on an unavailable ad, or in
     * onActivityResult after success.
     */
    private void startRewardUnlockFlow() {
        if (!isAdded()) {
            return;
        }
        if (btnWatchAdUnlock == null) {
            return;
        }

        btnWatchAdUnlock.setEnabled(false);
        RewardUnlockAds.showRewardUnlockAd(requireActivity(), new RewardUnlockAds.Callback() {
            @Override
            public void onRewardEarned() {
                if (!isAdded()) {
                    return;
                }

                // The counter is kept per post in MyApplication, so progress survives closing and
                // reopening the panel for the same post.
                int updatedAdProgress = myApplication.incrementRewardAdProgress(postId, postType);
                // With 3 ads required, a stored count of 2 leaves 1 ad and shows a toast; reaching
                // 3 leaves 0 and unlocks. The max(0, …) covers a count above the target, for
                // example after an admin refresh lowers it.
                int remainingAds = Math.max(0, requiredAdsCount - updatedAdProgress);
                if (remainingAds == 0) {
                    // The unlock is recorded before the counter is cleared, so the next unlock
                    // cycle starts again from zero.
                    myApplication.setContentRewardUnlocked(postId, postType, unlockHours);
                    myApplication.clearRewardAdProgress(postId, postType);
                    Intent intent = new Intent(requireActivity(), RewardUnlockSuccessActivity.class);
                    intent.putExtra("unlock_hours", unlockHours);
                    intent.putExtra("is_platform_unlock", false);
                    startActivityForResult(intent, REQUEST_REWARD_UNLOCK_SUCCESS);
                    return;
                }

                Toast.makeText(requireActivity(), getString(R.string.reward_unlock_wait_more, remainingAds), Toast.LENGTH_SHORT).show();
                updateRewardProgress();
                btnWatchAdUnlock.setEnabled(true);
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
     * Works like startRewardUnlockFlow, but uses one global counter and grants the fixed
     * PLATFORM_UNLOCK_HOURS rather than unlockHours.
     */
    private void startPlatformRewardUnlockFlow() {
        if (!isAdded()) {
            return;
        }
        if (btnWatchPlatformAdUnlock == null) {
            return;
        }

        btnWatchPlatformAdUnlock.setEnabled(false);
        RewardUnlockAds.showRewardUnlockAd(requireActivity(), new RewardUnlockAds.Callback() {
            @Override
            public void onRewardEarned() {
                if (!isAdded()) {
                    return;
                }

                int updatedAdProgress = myApplication.incrementPlatformRewardAdProgress();
                int remainingAds = Math.max(0, platformRequiredAdsCount - updatedAdProgress);
                if (remainingAds == 0) {
                    myApplication.setPlatformRewardUnlocked(PLATFORM_UNLOCK_HOURS);
                    myApplication.clearPlatformRewardAdProgress();
                    Intent intent = new Intent(requireActivity(), RewardUnlockSuccessActivity.class);
                    intent.putExtra("unlock_hours", PLATFORM_UNLOCK_HOURS);
                    intent.putExtra("is_platform_unlock", true);
                    startActivityForResult(intent, REQUEST_REWARD_UNLOCK_SUCCESS);
                    return;
                }

                Toast.makeText(requireActivity(), getString(R.string.reward_unlock_wait_more, remainingAds), Toast.LENGTH_SHORT).show();
                updateRewardProgress();
                btnWatchPlatformAdUnlock.setEnabled(true);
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
     * Refreshes both progress labels and both watch-button labels from the stored counters. Each
     * count is capped at its target, so a stored 4 with 3 required shows "3/3" and the button
     * falls back to the admin or default label.
     */
    private void updateRewardProgress() {
        if (tvRewardProgress == null || tvPlatformRewardProgress == null
                || btnWatchAdUnlock == null || btnWatchPlatformAdUnlock == null) {
            return;
        }
        int currentProgress = Math.min(requiredAdsCount, myApplication.getRewardAdProgress(postId, postType));
        int remainingAds = Math.max(0, requiredAdsCount - currentProgress);
        tvRewardProgress.setText(getString(R.string.reward_unlock_progress, currentProgress, requiredAdsCount));
        if (remainingAds > 0) {
            btnWatchAdUnlock.setText(getString(R.string.reward_unlock_watch_remaining, remainingAds));
        } else {
            PlayerSettings settings = myApplication.getPlayerSettings();
            // Once no ads remain, a non-empty admin label takes precedence over the default string
            // resource.
            if (settings != null && !TextUtils.isEmpty(settings.getRewardWatchButtonText())) {
                btnWatchAdUnlock.setText(settings.getRewardWatchButtonText());
            } else {
                btnWatchAdUnlock.setText(getString(R.string.watch_ad_unlock));
            }
        }

        int currentPlatformProgress = Math.min(platformRequiredAdsCount, myApplication.getPlatformRewardAdProgress());
        int remainingPlatformAds = Math.max(0, platformRequiredAdsCount - currentPlatformProgress);
        tvPlatformRewardProgress.setText(getString(
                R.string.reward_unlock_platform_progress,
                currentPlatformProgress,
                platformRequiredAdsCount
        ));
        if (remainingPlatformAds > 0) {
            btnWatchPlatformAdUnlock.setText(
                    getString(R.string.reward_unlock_watch_platform_remaining, remainingPlatformAds)
            );
        } else {
            PlayerSettings settings = myApplication.getPlayerSettings();
            if (settings != null && !TextUtils.isEmpty(settings.getRewardWatchPlatformButtonText())) {
                btnWatchPlatformAdUnlock.setText(settings.getRewardWatchPlatformButtonText());
            } else {
                btnWatchPlatformAdUnlock.setText(getString(R.string.watch_ad_unlock_platform));
            }
        }
    }

    /**
     * When both unlocks are active, the platform message wins. The listener call is made only if
     * the hosting activity implements PremiumContentFragment.PremiumUnlockListener.
     */
    private void notifyPremiumUnlocked() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (premiumUnlockNotified) {
            return;
        }
        premiumUnlockNotified = true;

        if (myApplication.isPlatformRewardUnlocked()) {
            Toast.makeText(requireActivity(), getString(R.string.reward_platform_unlocked_for_hours, PLATFORM_UNLOCK_HOURS), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireActivity(), getString(R.string.reward_unlocked_for_hours, unlockHours), Toast.LENGTH_SHORT).show();
        }

        if (getActivity() instanceof PremiumContentFragment.PremiumUnlockListener) {
            ((PremiumContentFragment.PremiumUnlockListener) getActivity())
                    .onPremiumUnlockedByReward(postId, postType);
        }

        dismissAllowingStateLoss();
    }

    /**
     * Fixed resource strings are set first. Admin settings then override each text only when their
     * value is non-empty. applyCustomTexts runs last, so texts passed by the caller beat the admin
     * texts. With no settings it returns early and does not call updateCloseButtonState.
     */
    private void bindDynamicRewardTexts() {
        PlayerSettings settings = myApplication.getPlayerSettings();
        if (tvRewardChoiceTitle != null) {
            tvRewardChoiceTitle.setText(getString(R.string.reward_unlock_choice_title));
        }
        if (tvRewardChoiceSubtitle != null) {
            tvRewardChoiceSubtitle.setText(getString(R.string.reward_unlock_choice_subtitle));
        }
        if (btnOpenRewardOptions != null) {
            btnOpenRewardOptions.setText(getString(R.string.watch_ad_unlock_entry));
        }

        if (settings == null) {
            applyCustomTexts();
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
            // Keeping the admin text here lets updateCloseButtonState restore it after the Back
            // label.
            defaultCloseButtonText = settings.getRewardCloseButtonText();
        }
        applyCustomTexts();
        updateCloseButtonState();
    }

    /**
     * Only non-empty custom texts are applied, so a standard newInstance panel keeps the admin or
     * layout texts.
     */
    private void applyCustomTexts() {
        if (tvRewardTitle != null && !TextUtils.isEmpty(customTitle)) {
            tvRewardTitle.setText(customTitle);
        }
        if (tvRewardPanelSubtitle != null && !TextUtils.isEmpty(customSubtitle)) {
            tvRewardPanelSubtitle.setText(customSubtitle);
        }
        if (tvRewardBenefits != null && !TextUtils.isEmpty(customBenefits)) {
            tvRewardBenefits.setText(customBenefits);
        }
        // This repeats the hiding done by updateRewardUnlockUi(false), so the subscription-only
        // panel never shows the reward entry.
        if (subscriptionOnly && btnOpenRewardOptions != null) {
            btnOpenRewardOptions.setVisibility(View.GONE);
        }
    }

    private void showEntryStep() {
        showingRewardChoiceStep = false;
        if (introStepContainer != null) {
            introStepContainer.setVisibility(View.VISIBLE);
        }
        if (rewardChoiceContainer != null) {
            rewardChoiceContainer.setVisibility(View.GONE);
        }
        updateCloseButtonState();
    }

    /**
     * Only the choice container's visibility changes here; updateRewardUnlockUi decides which
     * reward options inside it are filled.
     */
    private void showRewardChoiceStep() {
        showingRewardChoiceStep = true;
        if (introStepContainer != null) {
            introStepContainer.setVisibility(View.GONE);
        }
        if (rewardChoiceContainer != null) {
            rewardChoiceContainer.setVisibility(View.VISIBLE);
        }
        updateCloseButtonState();
    }

    /**
     * The label priority is Back in the choice step, then the admin or layout close text, then the
     * reward_close resource.
     */
    private void updateCloseButtonState() {
        if (btnClosePanel == null) {
            return;
        }
        if (showingRewardChoiceStep) {
            btnClosePanel.setText(R.string.reward_back);
            return;
        }
        if (!TextUtils.isEmpty(defaultCloseButtonText)) {
            btnClosePanel.setText(defaultCloseButtonText);
            return;
        }
        btnClosePanel.setText(R.string.reward_close);
    }

    /**
     * An empty template yields the fallback, and text without '%' is returned unchanged. Otherwise
     * it is formatted with the ad count and hours, then with the ad count alone. If both attempts
     * throw, for example with a malformed specifier or three placeholders, the raw template is
     * shown. "%d ads, %d hours" with 3 and 2 gives "3 ads, 2 hours".
     */
    private String formatRewardTemplate(String template, String fallback, int requiredAds, int unlockHoursValue) {
        if (TextUtils.isEmpty(template)) {
            return fallback;
        }
        if (!template.contains("%")) {
            return template;
        }
        try {
            return String.format(Locale.getDefault(), template, requiredAds, unlockHoursValue);
        } catch (Exception ignore) {
            try {
                return String.format(Locale.getDefault(), template, requiredAds);
            } catch (Exception ignored) {
                return template;
            }
        }
    }
}
