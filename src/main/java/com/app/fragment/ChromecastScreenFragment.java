/*
 * Inflates the cast screen and forwards a tap on its one button to a listener the host sets.
 */
package com.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.app.truefutv.R;
import com.app.util.RvOnClickListener;

/**
 * The player section while a cast device is connected: a button that plays the title on it.
 */
public class ChromecastScreenFragment extends Fragment {

    /**
     * While this is null, button taps do nothing.
     */
    private RvOnClickListener onItemClickListener;

    public void setOnItemClickListener(RvOnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_chromecast_screen, container, false);
        Button btnPlayOnCast = rootView.findViewById(R.id.btnPlayOnCast);
        btnPlayOnCast.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                // The index is always 0 because the screen has a single action, not a list.
                onItemClickListener.onItemClick(0);
            }
        });
        return rootView;
    }
}
