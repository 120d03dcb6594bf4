/*
 * Builds a bottom sheet form with one titled input per filter type of the requested section, each
 * pre-filled from the "filterData" argument. On apply, it writes every non-empty input back into a
 * JSON string and hands it to the listener before dismissing. The inputs map ties each filter type
 * code to its view. onCreateView fills the map and buildFilterData reads it, so the listener must
 * be set before the apply button is tapped to receive anything. The order filter is a radio group
 * whose button tags carry the value. Every other filter is a free-text field.
 */
package com.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.item.FilterType;
import com.app.truefutv.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the user pick a value for each filter of one section (argument "filterTypeSec") and hands
 * the choice back as the JSON that FilterUtil.jsonToSelectList reads: filter type code to value.
 */
public class FilterBottomFragment extends BottomSheetDialogFragment {

    public interface OnFilterButtonClickListener {
        void onFilterButtonClick(String filterData);
    }

    private static final String[] ORDER_VALUES = {"new", "old"};

    private OnFilterButtonClickListener onFilterButtonClickListener;
    /**
     * Filled in display order and iterated in that same order when the result is built.
     */
    private final Map<String, View> inputs = new LinkedHashMap<>();

    public void setOnFilterButtonClickListener(OnFilterButtonClickListener listener) {
        this.onFilterButtonClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_bottom, container, false);
        LinearLayout llFilterContainer = view.findViewById(R.id.llFilterContainer);
        Button btnFilterApply = view.findViewById(R.id.btnFilterApply);

        // Without arguments the sheet shows section 0 and starts with no selections.
        int filterTypeSec = getArguments() != null ? getArguments().getInt("filterTypeSec") : 0;
        String filterData = getArguments() != null ? getArguments().getString("filterData", "") : "";
        JSONObject selected;
        // An empty or malformed string throws here, so the fallback leaves every input blank.
        try {
            selected = new JSONObject(filterData);
        } catch (JSONException e) {
            selected = new JSONObject();
        }

        // The map outlives a recreated view, so stale views from an earlier layout are dropped
        // before new ones are added.
        inputs.clear();
        for (FilterType filterType : FilterType.getFilterTypeListBySec(filterTypeSec)) {
            // A filter missing from the stored JSON gives "", leaving its text field empty and no
            // radio button checked.
            String value = selected.optString(filterType.getFilterType(), "");
            TextView title = new TextView(requireContext());
            title.setText(filterType.getFilterTypeName());
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(16f);
            title.setPadding(0, dp(12), 0, dp(4));
            llFilterContainer.addView(title);

            View input;
            if (FilterType.TY_ORDER_TYPE.equals(filterType.getFilterType())) {
                RadioGroup group = new RadioGroup(requireContext());
                group.setOrientation(RadioGroup.HORIZONTAL);
                for (int i = 0; i < ORDER_VALUES.length; i++) {
                    RadioButton button = new RadioButton(requireContext());
                    // Each button needs a unique id so that group.check and
                    // getCheckedRadioButtonId can find it later.
                    button.setId(View.generateViewId());
                    button.setTag(ORDER_VALUES[i]);
                    button.setText(i == 0 ? R.string.filter_order_new : R.string.filter_order_old);
                    button.setTextColor(0xFFFFFFFF);
                    group.addView(button);
                    // Restores the saved choice; for example, a stored "old" checks the second
                    // button.
                    if (ORDER_VALUES[i].equals(value)) {
                        group.check(button.getId());
                    }
                }
                input = group;
            } else {
                EditText editText = new EditText(requireContext());
                editText.setSingleLine(true);
                editText.setHint(R.string.filter_value_hint);
                editText.setText(value);
                editText.setTextColor(0xFFFFFFFF);
                editText.setHintTextColor(0x99FFFFFF);
                input = editText;
            }
            llFilterContainer.addView(input);
            // A repeated filter type code overwrites the earlier entry, so only the last input for
            // that code is read.
            inputs.put(filterType.getFilterType(), input);
        }

        // With no listener set, the choice is dropped but the sheet still closes.
        btnFilterApply.setOnClickListener(v -> {
            if (onFilterButtonClickListener != null) {
                onFilterButtonClickListener.onFilterButtonClick(buildFilterData());
            }
            dismiss();
        });
        return view;
    }

    private String buildFilterData() {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, View> entry : inputs.entrySet()) {
            String value = "";
            View input = entry.getValue();
            if (input instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) input;
                // With nothing checked the id is -1 (View.NO_ID), and findViewById returns null
                // for it, so the value stays empty.
                View checked = group.findViewById(group.getCheckedRadioButtonId());
                if (checked != null) {
                    value = String.valueOf(checked.getTag());
                }
            } else if (input instanceof EditText) {
                value = ((EditText) input).getText().toString().trim();
            }
            // Empty values are left out, so a cleared filter disappears from the result instead of
            // being sent as "".
            if (!value.isEmpty()) {
                try {
                    jsonObject.put(entry.getKey(), value);
                } catch (JSONException ignored) {
                }
            }
        }
        return jsonObject.length() == 0 ? "" : jsonObject.toString();
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 12 dp at density 2.0 gives 24 px, and at 1.5 gives
        // 18 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
