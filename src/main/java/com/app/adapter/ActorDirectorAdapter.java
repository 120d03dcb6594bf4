/*
 * Shows a list of actor entries as rows holding a name and a picture, inflated from one row layout
 * and filled in onBindViewHolder. A row click is not handled here; it goes to
 * PopUpAds.showInterstitialAds with the context, the row's position and whatever listener
 * setOnItemClickListener last stored.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemActor;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class ActorDirectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, not copied, so later changes to it show once the
     * adapter is notified.
     */
    private final ArrayList<ItemActor> dataList;
    private final Context mContext;
    private RvOnClickListener clickListener;

    public ActorDirectorAdapter(Context context, ArrayList<ItemActor> arrayList) {
        this.dataList = arrayList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_actor_director_item, parent, false);
        return new ItemRowHolder(mView);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // This cast holds because onCreateViewHolder only ever creates ItemRowHolder.
        final ItemRowHolder holder1 = ((ItemRowHolder) holder);


        ItemActor singleSection = dataList.get(position);

        holder1.text.setText(singleSection.getActorName());
        holder1.text.setSelected(true);
        // An empty image string skips the network load and shows the loading gradient directly.
        if (!singleSection.getActorImage().isEmpty()) {
            ImageLoader.loadPoster(holder1.image, singleSection.getActorImage(), R.drawable.place_holder_show);
        } else {
            holder1.image.setImageResource(R.drawable.bg_image_loading_gradient);
        }
        holder1.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                    // The position is read when the click happens rather than at bind time, so it
                    // follows moves made since binding, and RecyclerView gives -1 if the row is
                    // gone.
                    PopUpAds.showInterstitialAds(mContext, holder1.getAdapterPosition(), clickListener);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return (null != dataList ? dataList.size() : 0);
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Looks up the three child views once per row so that rebinding does not repeat findViewById.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        RelativeLayout rootLayout;

        ItemRowHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.imageActor);
            this.text = view.findViewById(R.id.text);
            this.rootLayout = view.findViewById(R.id.rootLayout);
        }
    }
}
