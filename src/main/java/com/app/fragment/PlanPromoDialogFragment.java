/*
 * Shows a full-screen promotional dialog whose badge, title, message and two button labels come
 * from fragment arguments, with string resources used for any missing or empty value. newInstance
 * packs the values into the arguments Bundle. onCreate reads the cancel flag, onCreateView fills
 * the views and wires the clicks, and onStart stretches the window over the screen. The action
 * button sends signed-in users to the purchase flow and everyone else to sign-in, then closes the
 * dialog.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.SignInActivity;
import com.app.util.PurchaseRedirectHelper;
import com.google.android.material.button.MaterialButton;

public class PlanPromoDialogFragment extends DialogFragment {
    public static final String TAG = "PlanPromoDialog";

    private static final String ARG_BADGE = "arg_badge";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_ACTION = "arg_action";
    private static final String ARG_DISMISS = "arg_dismiss";
    private static final String ARG_CANCELABLE_OUTSIDE = "arg_cancelable_outside";

    /**
     * Values go into the arguments Bundle so they survive the system recreating the fragment; null
     * strings are stored as given and replaced by defaults when the view is built.
     */
    public static PlanPromoDialogFragment newInstance(
            String badge,
            String title,
            String message,
            String actionText,
            String dismissText,
            boolean cancelableOutside
    ) {
        PlanPromoDialogFragment fragment = new PlanPromoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BADGE, badge);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ACTION, actionText);
        args.putString(ARG_DISMISS, dismissText);
        args.putBoolean(ARG_CANCELABLE_OUTSIDE, cancelableOutside);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Translucent);
        Bundle args = getArguments();
        // When arguments exist but lack the flag, the default of true lets back press and outside
        // touches cancel the dialog.
        setCancelable(args != null && args.getBoolean(ARG_CANCELABLE_OUTSIDE, true));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_promo_dialog, container, false);

        View card = view.findViewById(R.id.promo_panel_card);
        TextView badge = view.findViewById(R.id.tvPromoBadge);
        TextView title = view.findViewById(R.id.tvPromoTitle);
        TextView message = view.findViewById(R.id.tvPromoMessage);
        MaterialButton action = view.findViewById(R.id.btnPromoAction);
        MaterialButton dismiss = view.findViewById(R.id.btnPromoDismiss);

        Bundle args = getArguments();
        // Bundle.getString with a default also returns "" for a stored null, so every text here is
        // non-null before the emptiness checks below.
        String badgeText = args == null ? "" : args.getString(ARG_BADGE, "");
        String titleText = args == null ? "" : args.getString(ARG_TITLE, "");
        String messageText = args == null ? "" : args.getString(ARG_MESSAGE, "");
        String actionText = args == null ? "" : args.getString(ARG_ACTION, "");
        String dismissText = args == null ? "" : args.getString(ARG_DISMISS, "");
        boolean cancelableOutside = args == null || args.getBoolean(ARG_CANCELABLE_OUTSIDE, true);

        // An empty value, such as a badge passed as "", shows the matching default string resource
        // instead.
        badge.setText(TextUtils.isEmpty(badgeText) ? getString(R.string.plan_promo_badge_default) : badgeText);
        title.setText(TextUtils.isEmpty(titleText) ? getString(R.string.plan_promo_title_default) : titleText);
        message.setText(TextUtils.isEmpty(messageText) ? getString(R.string.plan_promo_message_default) : messageText);
        action.setText(TextUtils.isEmpty(actionText) ? getString(R.string.plan_promo_action_default) : actionText);
        dismiss.setText(TextUtils.isEmpty(dismissText) ? getString(R.string.plan_promo_dismiss_default) : dismissText);

        action.setOnClickListener(v -> {
            // A click delivered after the fragment is detached would make requireActivity throw,
            // so it is ignored.
            if (!isAdded()) return;
            MyApplication application = MyApplication.getInstance();
            if (application == null) {
                // Without the application instance the login state can't be read, so the dialog
                // only closes.
                dismissAllowingStateLoss();
                return;
            }
            if (application.getIsLogin()) {
                PurchaseRedirectHelper.openPurchaseFlow(requireActivity(), application);
            } else {
                Intent intent = new Intent(requireActivity(), SignInActivity.class);
                // If SignInActivity is already in the task, the activities above it are cleared
                // and that instance is reused.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("isOtherScreen", true);
                startActivity(intent);
            }
            // The state-loss variant avoids an exception when the host's state was already saved,
            // which can happen once another activity has started.
            dismissAllowingStateLoss();
        });

        dismiss.setOnClickListener(v -> dismissAllowingStateLoss());
        // The root view fills the whole window, so a tap that misses the card acts as an outside
        // tap.
        view.setOnClickListener(v -> {
            if (cancelableOutside) {
                dismissAllowingStateLoss();
            }
        });
        // Swallow taps on the card so they don't reach the outside-dismiss handler
        card.setOnClickListener(v -> {
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window must match the parent so the root view, and with it the outside-tap
            // handler, covers the screen; the transparent background leaves only the card visible.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
