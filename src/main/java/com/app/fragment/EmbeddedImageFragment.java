/*
 * newInstance stores the stream URL, image URL and embed flag as arguments, and onCreateView reads
 * them back. It shows the image and, when the stream can be opened, a play mark. A tap on the
 * image hides it and the play mark, shows the WebView and loads the stream URL. The lifecycle
 * methods pause and resume that WebView, then blank and destroy it along with the view.
 */
package com.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.app.truefutv.R;
import com.app.util.FluidPlayerUtil;
import com.app.util.ImageLoader;

/**
 * The player section when nothing plays: the title's image. For an embedded stream the image
 * carries a play mark, and a tap opens the embed page in place.
 */
public class EmbeddedImageFragment extends Fragment {

    private static final String STREAM_URL = "streamUrl";
    private static final String IMAGE_URL = "imageUrl";
    private static final String IS_EMBED = "isEmbed";

    private WebView webEmbed;

    public static EmbeddedImageFragment newInstance(String streamUrl, String imageUrl, boolean isEmbed) {
        EmbeddedImageFragment fragment = new EmbeddedImageFragment();
        Bundle args = new Bundle();
        args.putString(STREAM_URL, streamUrl);
        args.putString(IMAGE_URL, imageUrl);
        args.putBoolean(IS_EMBED, isEmbed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_embedded_image, container, false);
        // Missing arguments read as an empty stream URL, an empty image URL and no embed, which
        // leaves a plain image with no tap action.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String streamUrl = args.getString(STREAM_URL, "");
        String imageUrl = args.getString(IMAGE_URL, "");
        boolean isEmbed = args.getBoolean(IS_EMBED, false);

        ImageView imagePoster = rootView.findViewById(R.id.imagePoster);
        ImageView imagePlay = rootView.findViewById(R.id.imagePlay);
        webEmbed = rootView.findViewById(R.id.webEmbed);

        ImageLoader.loadBanner(imagePoster, imageUrl, R.drawable.place_holder_movie);

        // Example: isEmbed true with an empty stream URL shows no play mark and sets no tap
        // action.
        boolean canOpenEmbed = isEmbed && !TextUtils.isEmpty(streamUrl);
        imagePlay.setVisibility(canOpenEmbed ? View.VISIBLE : View.GONE);
        if (canOpenEmbed) {
            // The WebView is set up once here, before any page is loaded into it.
            FluidPlayerUtil.configureWebView(webEmbed);
            imagePoster.setOnClickListener(view -> {
                imagePoster.setVisibility(View.GONE);
                imagePlay.setVisibility(View.GONE);
                webEmbed.setVisibility(View.VISIBLE);
                webEmbed.loadUrl(streamUrl);
            });
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        webEmbed.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webEmbed.onResume();
    }

    @Override
    public void onDestroyView() {
        // Loading a blank page first stops the embed page before the WebView is destroyed.
        webEmbed.loadUrl("about:blank");
        webEmbed.destroy();
        super.onDestroyView();
    }
}
