/*
 * Shows a success screen after a reward unlock. Title and message come from the remote player
 * settings for either the platform or the standard variant, with string resources holding the hour
 * count as the fallback. Both the continue button and the back key close the screen with
 * RESULT_OK.
 */
package com.app.truefutv;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.item.PlayerSettings;

import java.util.Locale;

public class RewardUnlockSuccessActivity extends AppCompatActivity {

    public static final String EXTRA_UNLOCK_HOURS = "unlock_hours";
    public static final String EXTRA_IS_PLATFORM_UNLOCK = "is_platform_unlock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_unlock_success);

        // A missing extra gives 1, and zero or negative values are raised to 1.
        int unlockHours = Math.max(1, getIntent().getIntExtra(EXTRA_UNLOCK_HOURS, 1));
        boolean isPlatformUnlock = getIntent().getBooleanExtra(EXTRA_IS_PLATFORM_UNLOCK, false);
        TextView titleView = findViewById(R.id.tv_unlock_title);
        TextView messageView = findViewById(R.id.tv_unlock_message);
        PlayerSettings playerSettings = MyApplication.getInstance().getPlayerSettings();
        if (isPlatformUnlock) {
            // Null settings or empty remote text fall back to the bundled strings.
            String remoteTitle = playerSettings == null ? "" : playerSettings.getRewardSuccessPlatformTitle();
            String remoteMessage = playerSettings == null ? "" : playerSettings.getRewardSuccessPlatformMessageTemplate();
            titleView.setText(TextUtils.isEmpty(remoteTitle)
                    ? getString(R.string.reward_unlock_success_title_platform)
                    : remoteTitle);
            messageView.setText(formatTemplate(
                    remoteMessage,
                    getString(R.string.reward_unlock_success_message_platform, unlockHours),
                    unlockHours
            ));
        } else {
            String remoteTitle = playerSettings == null ? "" : playerSettings.getRewardSuccessTitle();
            String remoteMessage = playerSettings == null ? "" : playerSettings.getRewardSuccessMessageTemplate();
            titleView.setText(TextUtils.isEmpty(remoteTitle)
                    ? getString(R.string.reward_unlock_success_title)
                    : remoteTitle);
            messageView.setText(formatTemplate(
                    remoteMessage,
                    getString(R.string.reward_unlock_success_message, unlockHours),
                    unlockHours
            ));
        }

        findViewById(R.id.btn_continue_watch).setOnClickListener(v -> finishWithSuccess());
    }

    @Override
    public void onBackPressed() {
        // Back reports success, the same as the continue button.
        finishWithSuccess();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * An empty template returns the fallback, and a template with no "%" is used as it is.
     * Otherwise it is formatted with the hour count in the default locale, so "%d hours unlocked"
     * with 3 gives "3 hours unlocked". A template whose specifiers don't accept a single int
     * throws, and the fallback is used.
     */
    private String formatTemplate(String remoteTemplate, String fallbackMessage, int unlockHours) {
        if (TextUtils.isEmpty(remoteTemplate)) {
            return fallbackMessage;
        }
        if (!remoteTemplate.contains("%")) {
            return remoteTemplate;
        }
        try {
            return String.format(Locale.getDefault(), remoteTemplate, unlockHours);
        } catch (Exception ignored) {
            return fallbackMessage;
        }
    }
}
