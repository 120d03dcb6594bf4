package com.app.adapter;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.truefutv.R;
import com.app.util.ImagePipeline;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts an adapter in a laid-out RecyclerView of a themed activity, so rows are inflated from
 * their real layouts and bound as on a device.
 */
final class RowHost {

    private RowHost() {
    }

    static Activity activity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.AppTheme);
        Activity activity = controller.setup().get();
        // MyApplication sets up the image pipeline at start; repeating it is harmless.
        ImagePipeline.init(activity);
        return activity;
    }

    static RecyclerView show(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        relayout(recyclerView);
        return recyclerView;
    }

    static void relayout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 4000);
    }

    static View row(RecyclerView recyclerView, int position) {
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
