/*
 * Switches an activity's window to right-to-left layout when the isRTL string resource reads true.
 */
package com.app.util;

import android.app.Activity;
import android.view.View;

import com.app.truefutv.R;

public class IsRTL {

    public static void ifSupported(Activity activity) {
        if (Boolean.parseBoolean(activity.getString(R.string.isRTL))) {
            View rootView = activity.getWindow().getDecorView();
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }


}
