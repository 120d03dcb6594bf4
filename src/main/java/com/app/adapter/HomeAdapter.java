/*
 * Shows the home screen as a vertical list of sections, each bound from the shared list of
 * ItemHome objects. For every bound section it builds a fresh horizontal adapter. plainSectionType
 * decides whether the cards can be copied into a typed list for a typed row adapter or must go to
 * HomeContentAdapter. Card taps come back as an index into the section's contents and open a
 * details screen chosen by the card's video type. Taps on "more" go to the listener set through
 * setOnItemClickListener, with the section's position. sortSectionsForDisplay reorders such a list
 * in place by display order.
 */
package com.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemMovie;
import com.app.item.ItemShow;
import com.app.item.ItemSport;
import com.app.item.ItemTV;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TVDetailsActivity;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One row per section: title, "more" action and a horizontal list of its cards. A section whose
 * cards are all plain posters of the section's own type uses the typed row adapter for that type;
 * any other section (recently watched, banners, badges, mixed types) uses HomeContentAdapter.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.SectionHolder> {

    /**
     * Used to build every row adapter and to start details screens from card taps.
     */
    private final Context mContext;
    /**
     * The caller's list is held by reference; callers refill it and call notifyDataSetChanged.
     */
    private final ArrayList<ItemHome> dataList;
    /**
     * Receives the section position when "more" is tapped; while it is null, those taps do
     * nothing.
     */
    private RvOnClickListener clickListener;

    public HomeAdapter(Context context, ArrayList<ItemHome> dataList) {
        this.mContext = context;
        this.dataList = dataList;
    }

    /**
     * Sorts in place by display order, ascending. The sort is stable, so sections with the same
     * order keep the order they were added in.
     */
    public static void sortSectionsForDisplay(ArrayList<ItemHome> sections) {
        if (sections == null) return;
        // Example: display orders 2, 0, 2 for sections A, B, C give B, A, C.
        Collections.sort(sections, Comparator.comparingInt(ItemHome::getDisplayOrder));
    }

    @Override
    public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached (false), because RecyclerView attaches the
        // view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_section, parent, false);
        return new SectionHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionHolder holder, int position) {
        ItemHome section = dataList.get(position);
        holder.tvHomeTitle.setText(section.getHomeTitle());

        // Built-in rows (id "-1") have no server section behind them, so they offer no "more".
        holder.tvHomeMore.setVisibility("-1".equals(section.getHomeId()) ? View.GONE : View.VISIBLE);
        holder.tvHomeMore.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so it stays right
            // after rows move. NO_POSITION means the row is being removed, and the tap is dropped.
            int pos = holder.getBindingAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(pos);
            }
        });

        // A null card list becomes an empty one, so the row adapters and the bounds check below
        // never see null. It is final so the lambda can capture it.
        final ArrayList<ItemHomeContent> contents = section.getItemHomeContents() != null
                ? section.getItemHomeContents() : new ArrayList<>();
        // The typed lists hold one item per card in the same order, and HomeContentAdapter gets
        // contents itself. So an index reported by any row adapter points into contents.
        // Out-of-range indexes are ignored.
        RvOnClickListener cardListener = index -> {
            if (index >= 0 && index < contents.size()) {
                openDetails(contents.get(index));
            }
        };
        // Each time the row is bound, a new row adapter replaces the one from the holder's
        // previous section.
        holder.rvHomeContent.setAdapter(buildRowAdapter(section, contents, cardListener));
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Picks the row adapter for one section. For a typed section, each card is copied field by
     * field into a new typed item, keeping order; Sports and LiveTV items carry no logo. Any other
     * result of plainSectionType, including "", falls to the default branch.
     */
    private RecyclerView.Adapter<?> buildRowAdapter(ItemHome section, ArrayList<ItemHomeContent> contents, RvOnClickListener cardListener) {
        switch (plainSectionType(section, contents)) {
            case "Movie": {
                ArrayList<ItemMovie> movies = new ArrayList<>();
                for (ItemHomeContent content : contents) {
                    ItemMovie movie = new ItemMovie();
                    movie.setMovieId(content.getVideoId());
                    movie.setMovieName(content.getVideoTitle());
                    movie.setMovieImage(content.getVideoImage());
                    movie.setMovieLogo(content.getVideoLogo());
                    movie.setPremium(content.isPremium());
                    movies.add(movie);
                }
                HomeMovieAdapter adapter = new HomeMovieAdapter(mContext, movies);
                adapter.setOnItemClickListener(cardListener);
                return adapter;
            }
            case "Shows": {
                ArrayList<ItemShow> shows = new ArrayList<>();
                for (ItemHomeContent content : contents) {
                    ItemShow show = new ItemShow();
                    show.setShowId(content.getVideoId());
                    show.setShowName(content.getVideoTitle());
                    show.setShowImage(content.getVideoImage());
                    show.setShowLogo(content.getVideoLogo());
                    show.setPremium(content.isPremium());
                    shows.add(show);
                }
                HomeShowAdapter adapter = new HomeShowAdapter(mContext, shows, true);
                adapter.setOnItemClickListener(cardListener);
                return adapter;
            }
            case "Sports": {
                ArrayList<ItemSport> sports = new ArrayList<>();
                for (ItemHomeContent content : contents) {
                    ItemSport sport = new ItemSport();
                    sport.setSportId(content.getVideoId());
                    sport.setSportName(content.getVideoTitle());
                    sport.setSportImage(content.getVideoImage());
                    sport.setPremium(content.isPremium());
                    sports.add(sport);
                }
                HomeSportAdapter adapter = new HomeSportAdapter(mContext, sports);
                adapter.setOnItemClickListener(cardListener);
                return adapter;
            }
            case "LiveTV": {
                ArrayList<ItemTV> channels = new ArrayList<>();
                for (ItemHomeContent content : contents) {
                    ItemTV tv = new ItemTV();
                    tv.setTvId(content.getVideoId());
                    tv.setTvName(content.getVideoTitle());
                    tv.setTvImage(content.getVideoImage());
                    tv.setPremium(content.isPremium());
                    channels.add(tv);
                }
                HomeTVAdapter adapter = new HomeTVAdapter(mContext, channels);
                adapter.setOnItemClickListener(cardListener);
                return adapter;
            }
            default: {
                HomeContentAdapter adapter = new HomeContentAdapter(mContext, contents, false);
                adapter.setOnItemClickListener(cardListener);
                return adapter;
            }
        }
    }

    /**
     * Returns the section's type when every card is a plain poster (no banner style, no badge) of
     * that same type, else "".
     */
    private String plainSectionType(ItemHome section, ArrayList<ItemHomeContent> contents) {
        // A null type is read as "", which hits the default branch, so the section uses
        // HomeContentAdapter.
        String type = section.getHomeType() == null ? "" : section.getHomeType();
        switch (type) {
            case "Movie":
            case "Shows":
            case "Sports":
            case "LiveTV":
                break;
            default:
                return "";
        }
        // One mismatching card sends the whole section to HomeContentAdapter. Example: a "Movie"
        // section with cards Movie, Movie, Shows fails on the third card and returns "". A typed
        // section with no cards passes the loop and gets an empty typed row.
        for (ItemHomeContent content : contents) {
            if (!type.equals(content.getVideoType())
                    || "banner".equalsIgnoreCase(content.getCardStyle())
                    || !TextUtils.isEmpty(content.getVideoBadge())) {
                return "";
            }
        }
        return type;
    }

    /**
     * Chooses the screen from the card's own video type, not the section's. Shows, LiveTV and
     * Sports have their own screens; any other value, null and "" included, opens
     * MovieDetailsActivity. The id, image and logo go along as extras under the keys below.
     */
    private void openDetails(ItemHomeContent item) {
        Class<?> detailsClass = MovieDetailsActivity.class;
        String videoType = item.getVideoType() == null ? "" : item.getVideoType();
        if ("Shows".equals(videoType)) {
            detailsClass = ShowDetailsActivity.class;
        } else if ("LiveTV".equals(videoType)) {
            detailsClass = TVDetailsActivity.class;
        } else if ("Sports".equals(videoType)) {
            detailsClass = SportDetailsActivity.class;
        }

        Intent intent = new Intent(mContext, detailsClass);
        intent.putExtra("Id", item.getVideoId());
        intent.putExtra("pref_image", item.getVideoImage());
        intent.putExtra("pref_logo", item.getVideoLogo());
        mContext.startActivity(intent);
    }

    /**
     * The horizontal layout manager is set once, when the holder is created, and stays across
     * rebinds; only the adapter changes per section.
     */
    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView tvHomeTitle;
        final TextView tvHomeMore;
        final RecyclerView rvHomeContent;

        SectionHolder(View itemView) {
            super(itemView);
            tvHomeTitle = itemView.findViewById(R.id.tvHomeTitle);
            tvHomeMore = itemView.findViewById(R.id.tvHomeMore);
            rvHomeContent = itemView.findViewById(R.id.rvHomeContent);
            rvHomeContent.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }
    }
}
