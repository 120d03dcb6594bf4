/*
 * Builds the settings screen as a list of section headers and rows handed to SettingEntryAdapter,
 * and handles row taps through the adapter's Listener callback. Each row carries a numeric action
 * id that onSettingClicked maps to a screen: profile editing, purchase flow, system notification
 * settings, legal pages, or logout and sign-in. The ids in buildEntries and the cases in the
 * switch must stay in step; an id with no case does nothing.
 */
package com.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.SettingEntryAdapter;
import com.app.item.SettingEntry;
import com.app.truefutv.AcceptActivity;
import com.app.truefutv.EditProfileActivity;
import com.app.truefutv.LogoutOnline;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.SignInActivity;
import com.app.util.PurchaseRedirectHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to the adapter as its listener, so row taps arrive in onSettingClicked.
 */
public class SettingFragment extends Fragment implements SettingEntryAdapter.Listener {

    private MyApplication myApplication;
    private SettingEntryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        myApplication = MyApplication.getInstance();

        RecyclerView rvSettings = root.findViewById(R.id.rvSettings);
        rvSettings.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false));
        // The adapter receives its rows through submit right after being attached, within the same
        // onCreateView call.
        adapter = new SettingEntryAdapter(this);
        rvSettings.setAdapter(adapter);
        adapter.submit(buildEntries());
        return root;
    }

    /**
     * The order of the adds is the display order. Action ids 10 to 18 are each used once, and the
     * last boolean argument is true only for the logout row.
     */
    private List<SettingEntry> buildEntries() {
        List<SettingEntry> list = new ArrayList<>();
        list.add(SettingEntry.header(getString(R.string.settings_section_account)));
        list.add(SettingEntry.row(10, getString(R.string.settings_account), R.drawable.ic_nav_user, false));
        list.add(SettingEntry.row(11, getString(R.string.settings_subscription), R.drawable.ic_streaming_plan, false));
        list.add(SettingEntry.row(12, getString(R.string.settings_change_password), R.drawable.ic_streaming_lock, false));

        list.add(SettingEntry.header(getString(R.string.settings_section_streaming)));
        list.add(SettingEntry.row(13, getString(R.string.settings_language), R.drawable.ic_streaming_globe, false));
        list.add(SettingEntry.row(14, getString(R.string.settings_stream_quality), R.drawable.ic_nav_settings, false));
        list.add(SettingEntry.row(15, getString(R.string.settings_notifications), R.drawable.ic_streaming_bell, false));

        list.add(SettingEntry.header(getString(R.string.settings_section_privacy)));
        list.add(SettingEntry.row(16, getString(R.string.settings_privacy), R.drawable.ic_streaming_shield, false));
        list.add(SettingEntry.row(17, getString(R.string.settings_terms), R.drawable.ic_streaming_file, false));
        list.add(SettingEntry.row(18, getString(R.string.settings_logout), R.drawable.ic_streaming_logout, true));
        return list;
    }

    @Override
    public void onSettingClicked(SettingEntry item) {
        // Ids 10 and 12 both open EditProfileActivity. Ids 13 and 14 only show a placeholder
        // toast.
        switch (item.getActionId()) {
            case 10:
                startActivity(new Intent(requireActivity(), EditProfileActivity.class));
                break;
            case 12:
                startActivity(new Intent(requireActivity(), EditProfileActivity.class));
                break;
            case 11:
                PurchaseRedirectHelper.openPurchaseFlow(requireActivity(), myApplication);
                break;
            case 13:
            case 14:
                Toast.makeText(requireActivity(), getString(R.string.settings_coming_soon), Toast.LENGTH_SHORT).show();
                break;
            case 15:
                openNotificationSettings();
                break;
            case 17:
                // The page id is sent as a String extra, so AcceptActivity has to read it as a
                // string; 17 maps to "1" and 16 to "2".
                openLegalPage("1");
                break;
            case 16:
                openLegalPage("2");
                break;
            case 18:
                // The logout row acts as a sign-in entry when no user is logged in. A LogoutOnline
                // instance is only constructed here and is not kept.
                if (myApplication.getIsLogin()) {
                    new LogoutOnline(requireActivity());
                } else {
                    startActivity(new Intent(requireActivity(), SignInActivity.class));
                }
                break;
            default:
                break;
        }
    }

    private void openNotificationSettings() {
        Intent intent;
        // Android 8.0 (API 26) and later have a per-app notification settings screen keyed by
        // package name. Older versions fall back to the general app details page, addressed by a
        // package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
        }
        startActivity(intent);
    }

    private void openLegalPage(String pageId) {
        Intent intent = new Intent(requireActivity(), AcceptActivity.class);
        intent.putExtra("pageId", pageId);
        startActivity(intent);
    }
}
