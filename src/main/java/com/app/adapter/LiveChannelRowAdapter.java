/*
 * Renders a RecyclerView list of live-channel rows in one of two layouts: a standard channel row
 * (logo or initials, current program, schedule window, progress, content rating, next program) and
 * a games-day event card (banner, team logos, status badge, game progress). setItems diffs the
 * incoming list against the current one by channel id and dispatches the changes, attaching a
 * timing payload when only schedule-related fields differ so those rows refresh text and progress
 * without rebinding artwork. setActiveChannelId and notifyTimingUpdated send payloads that
 * onBindViewHolder routes to partial binds, while setGamesDayMode forces a full rebind of every
 * row. The active channel id, the games-day flag and the entrance-animation state are adapter
 * fields read during binds, and taps on a row or its watch button are forwarded to the registered
 * listener.
 */
package com.app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveChannelItem;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LiveChannelRowAdapter extends RecyclerView.Adapter<LiveChannelRowAdapter.ChannelHolder> {

    /**
     * Separates a tap on the whole row from a tap on its watch button; both receive the item that
     * was captured at that holder's last full bind.
     */
    public interface OnChannelActionListener {
        void onChannelClick(LiveChannelItem item);
        void onWatchNowClick(LiveChannelItem item);
    }

    /**
     * Backing list indexed by adapter position; it is only replaced as a whole inside setItems.
     */
    private final ArrayList<LiveChannelItem> items = new ArrayList<>();
    private OnChannelActionListener onChannelActionListener;
    /**
     * Empty means no channel is highlighted; a non-empty value is matched against each item's
     * channel id with equals.
     */
    private String activeChannelId = "";
    /**
     * Chooses the layout branch for every row, both in full binds and in timing payload binds.
     */
    private boolean gamesDayMode;
    /**
     * Highest position that has started an entrance animation since the last reset; positions at
     * or below it are shown at once, so scrolling back up does not replay the effect.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Set to true only when setItems moves from an empty list to a non-empty one; any other list
     * update turns it off.
     */
    private boolean entranceAnimationEnabled = true;

    /**
     * Payload markers passed to notify calls and looked up with List.contains, so a holder can
     * receive both in one merged payload list.
     */
    private static final Object PAYLOAD_TIMING = "time";
    private static final Object PAYLOAD_ACTIVE = "active";

    public LiveChannelRowAdapter() {
        // Stable ids come from getItemId, which hashes the channel id, so holders can follow a
        // channel when the diff moves or changes rows.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ChannelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_live_channel_item, parent, false);
        return new ChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position) {
        // Calls without payloads always take the full bind path.
        bind(holder, position);
    }

    /**
     * PAYLOAD_TIMING refreshes the program text, meta, progress and active state. In games-day mode it
     * rebuilds the whole event card. PAYLOAD_ACTIVE restyles only the highlight. An empty payload
     * list means a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull ChannelHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            bind(holder, position);
            return;
        }

        // Both markers are checked independently. In standard mode a timing refresh already
        // restyles the active state, and PAYLOAD_ACTIVE repeats that step when both are present.
        LiveChannelItem item = items.get(position);
        if (payloads.contains(PAYLOAD_TIMING)) {
            if (gamesDayMode) {
                // The whole card is rebuilt because its status badge and live flag depend on the
                // current time, not only on the changed fields.
                bindGamesDayCard(holder, item);
            } else {
                holder.tvProgramTitle.setText(resolveProgramTitle(item));
                bindProgramMeta(holder, item);
                bindActiveState(holder, item);
            }
        }
        if (payloads.contains(PAYLOAD_ACTIVE)) {
            bindActiveState(holder, item);
        }
    }

    /**
     * Full bind: draw the layout for the current mode, then rewire both click listeners, then
     * apply the entrance animation for this position.
     */
    private void bind(ChannelHolder holder, int position) {
        LiveChannelItem item = items.get(position);
        if (gamesDayMode) {
            bindGamesDayCard(holder, item);
        } else {
            // Order matters: bindLogo resets the games-day views a recycled holder may still show,
            // and bindActiveState runs last so its highlight is not overwritten.
            bindChannelHeader(holder, item);
            holder.tvProgramTitle.setVisibility(View.VISIBLE);
            holder.tvProgramTitle.setText(resolveProgramTitle(item));
            bindProgramMeta(holder, item);
            bindLogo(holder, item);
            bindActiveState(holder, item);
        }

        // Listeners are replaced only on full binds; payload binds keep the ones set earlier,
        // which still point at the item captured then.
        holder.itemView.setOnClickListener(v -> {
            if (onChannelActionListener != null) {
                onChannelActionListener.onChannelClick(item);
            }
        });

        holder.btnWatchNow.setOnClickListener(v -> {
            if (onChannelActionListener != null) {
                onChannelActionListener.onWatchNowClick(item);
            }
        });

        applyEntranceAnimation(holder, position);
    }

    private void bindActiveState(ChannelHolder holder, LiveChannelItem item) {
        // An empty active id never matches, so an item whose own channel id is empty is never
        // highlighted.
        boolean isActive = !TextUtils.isEmpty(activeChannelId)
                && activeChannelId.equals(item.getChannelId());

        holder.viewActiveAccent.setVisibility(isActive ? View.VISIBLE : View.GONE);
        // Stroke width values are passed as given, while elevation goes through dp() so it scales
        // with screen density.
        holder.cardChannel.setStrokeWidth(isActive ? 2 : 1);
        holder.cardChannel.setStrokeColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                isActive ? R.color.live_text_primary : R.color.live_card_border
        ));
        holder.cardChannel.setCardElevation(isActive ? dp(holder.itemView, 7) : 0f);
        holder.cardChannel.setCardBackgroundColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                isActive ? R.color.live_card_bg_active : R.color.live_card_bg
        ));
        holder.tvChannelName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.live_text_primary));
        // Games-day cards stop here: the small live badge is hidden, the button always shows the
        // short watch label, and the button tint and alpha are left as they were.
        if (gamesDayMode) {
            holder.tvLiveBadge.setVisibility(View.GONE);
            holder.btnWatchNow.setText(R.string.live_channels_watch_short);
            return;
        }
        // In standard mode the live badge needs both conditions: this row is active and the item
        // reports it is live now.
        holder.tvLiveBadge.setVisibility(isActive && item.isLiveNow() ? View.VISIBLE : View.GONE);

        holder.btnWatchNow.setText(isActive ? R.string.live_channels_playing : R.string.live_channels_watch_short);
        holder.btnWatchNow.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
                holder.itemView.getContext(),
                isActive ? R.color.live_action_bg_active : R.color.live_action_bg
        )));
        // Inactive buttons are drawn slightly translucent so the playing row's button stands out.
        holder.btnWatchNow.setAlpha(isActive ? 1f : 0.92f);
    }

    private void bindChannelHeader(ChannelHolder holder, LiveChannelItem item) {
        holder.tvChannelName.setText(item.getChannelName());
        // The subtitle is always hidden and cleared so a recycled holder cannot show text left
        // over from another row.
        holder.tvChannelSubtitle.setVisibility(View.GONE);
        holder.tvChannelSubtitle.setText("");
    }

    private void bindProgramMeta(ChannelHolder holder, LiveChannelItem item) {
        // With a schedule window the window text and progress bar are shown; without one both are
        // hidden and the progress is reset to 0 so a recycled row does not show a stale bar.
        if (item.hasScheduleWindow()) {
            holder.tvProgramWindow.setVisibility(View.VISIBLE);
            holder.progressProgram.setVisibility(View.VISIBLE);
            holder.progressProgram.setProgress(item.getProgressPercent());
            holder.tvProgramWindow.setText(item.getScheduleWindowText());
        } else {
            holder.tvProgramWindow.setVisibility(View.GONE);
            holder.progressProgram.setVisibility(View.GONE);
            holder.progressProgram.setProgress(0);
            holder.tvProgramWindow.setText("");
        }

        // The raw rating is shortened first; an empty result hides the rating view entirely.
        String contentRating = resolveContentRating(item.getContentRating());
        if (TextUtils.isEmpty(contentRating)) {
            holder.tvContentRating.setVisibility(View.GONE);
        } else {
            holder.tvContentRating.setVisibility(View.VISIBLE);
            holder.tvContentRating.setText(contentRating);
        }

        if (TextUtils.isEmpty(item.getNextProgramTitle())) {
            holder.tvNextProgram.setVisibility(View.GONE);
        } else {
            holder.tvNextProgram.setVisibility(View.VISIBLE);
            // The next program title is inserted as the format argument of a string resource
            // rather than shown on its own.
            holder.tvNextProgram.setText(holder.itemView.getContext()
                    .getString(R.string.live_channels_next_program, item.getNextProgramTitle()));
        }
    }

    /**
     * Fallback chain: the current program title, then the channel name, then empty text.
     */
    private String resolveProgramTitle(LiveChannelItem item) {
        if (!TextUtils.isEmpty(item.getCurrentProgramTitle())) {
            return item.getCurrentProgramTitle();
        }
        if (!TextUtils.isEmpty(item.getChannelName())) {
            return item.getChannelName();
        }
        return "";
    }

    /**
     * Shortens a rating for the small label. Example: "Rated: pg-13" has ':' at 5 and '-' at 9, so
     * the split is at 9 and the result is "13". "general audience" has no separator and is 16
     * chars, so it is cut to "general audi" and upper-cased to "GENERAL AUDI".
     */
    private String resolveContentRating(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return "";
        }

        // Whichever of ':' or '-' occurs later wins; the result is -1 when neither is present.
        int separator = Math.max(value.lastIndexOf(':'), value.lastIndexOf('-'));
        // The separator must not be the last character, and the text after it is used only if it
        // is non-empty and at most 8 chars; otherwise the whole trimmed value is kept.
        if (separator >= 0 && separator + 1 < value.length()) {
            String candidate = value.substring(separator + 1).trim();
            if (!candidate.isEmpty() && candidate.length() <= 8) {
                value = candidate;
            }
        }

        // A value that is still long is cut to its first 12 characters.
        if (value.length() > 12) {
            value = value.substring(0, 12);
        }

        // Locale.US keeps upper-casing independent of the device language, for example the dotted
        // and dotless i rules of Turkish.
        return value.toUpperCase(Locale.US);
    }

    private void bindLogo(ChannelHolder holder, LiveChannelItem item) {
        // A holder may last have been a games-day card, so all of its artwork views and its tall
        // logo container are reset before the standard logo is shown.
        resetGameArtwork(holder);

        String logoUrl = item.getLogoUrl();
        // Without a logo URL the image is cleared and the channel's initials are shown in its
        // place.
        if (TextUtils.isEmpty(logoUrl)) {
            holder.ivLogo.setImageDrawable(null);
            holder.tvLogoFallback.setText(buildInitials(item.getChannelName()));
            holder.tvLogoFallback.setVisibility(View.VISIBLE);
            return;
        }

        holder.tvLogoFallback.setVisibility(View.GONE);
        holder.tvLogoFallback.setText(null);
        holder.ivLogo.setVisibility(View.VISIBLE);
        // A logo URL hides the initials and hands the image view to ImageLoader with a placeholder
        // drawable.
        ImageLoader.loadPoster(holder.ivLogo, logoUrl, R.drawable.place_holder_show);
    }

    private void bindGamesDayCard(ChannelHolder holder, LiveChannelItem item) {
        // The card reuses the standard header binding for the channel name and hidden subtitle.
        bindChannelHeader(holder, item);

        setLogoContainerHeight(holder, true);
        // Tag TRUE marks the container as a game card; the height callback posted on the line
        // above runs later and only resizes while this tag is still set.
        holder.logoContainer.setTag(Boolean.TRUE);
        holder.ivLogo.setVisibility(View.GONE);
        holder.tvLogoFallback.setVisibility(View.GONE);
        holder.tvLiveBadge.setVisibility(View.GONE);
        holder.viewActiveAccent.setVisibility(View.GONE);

        holder.ivGameBackground.setVisibility(View.VISIBLE);
        holder.viewGameShade.setVisibility(View.VISIBLE);

        // The event banner is preferred and the channel logo is the fallback; when both are empty
        // a gradient drawable is shown instead.
        String bannerUrl = firstNonEmpty(item.getEventBannerUrl(), item.getLogoUrl());
        if (TextUtils.isEmpty(bannerUrl)) {
            holder.ivGameBackground.setImageResource(R.drawable.bg_image_loading_gradient);
        } else {
            ImageLoader.loadBanner(holder.ivGameBackground, bannerUrl, R.drawable.place_holder_show);
        }

        boolean hasHomeLogo = !TextUtils.isEmpty(item.getHomeTeamLogoUrl());
        boolean hasAwayLogo = !TextUtils.isEmpty(item.getAwayTeamLogoUrl());
        boolean isTvEvent = item.isTvEvent();
        // The matchup row appears for TV events, or when at least one of the two team logos is
        // present.
        holder.lytGameMatchup.setVisibility(isTvEvent || hasHomeLogo || hasAwayLogo ? View.VISIBLE : View.GONE);
        bindTeamLogo(holder.ivHomeTeamLogo, item.getHomeTeamLogoUrl());
        bindTeamLogo(holder.ivAwayTeamLogo, item.getAwayTeamLogoUrl());

        // Label chain: championship name; if that is empty, fixed text for TV events, otherwise
        // the current program title.
        String eventLabel = item.getChampionshipName();
        if (TextUtils.isEmpty(eventLabel) && isTvEvent) {
            eventLabel = "Evento esportivo";
        }
        if (TextUtils.isEmpty(eventLabel) && !isTvEvent) {
            eventLabel = item.getCurrentProgramTitle();
        }

        holder.tvGameChampionship.setText(eventLabel);
        holder.tvGameChampionship.setVisibility(TextUtils.isEmpty(eventLabel) ? View.GONE : View.VISIBLE);

        long now = System.currentTimeMillis();
        long startMs = item.getCurrentProgramStartMs();
        long endMs = item.getCurrentProgramEndMs();
        boolean hasSchedule = item.hasScheduleWindow();
        // Counts as live from 20 minutes before the start until the end
        boolean isReal = hasSchedule && now >= startMs - (20L * 60L * 1000L) && now <= endMs;
        // The ended state applies only to TV events. Because the live check comes first, now ==
        // endMs still shows the live badge.
        boolean isOver = isTvEvent && hasSchedule && now >= endMs;

        // TV events always show a status badge, tried in order: live, ended, today at the start
        // time, then fixed text when no start time is known. Other rows show the start time only
        // when scheduled, and otherwise hide the badge.
        if (isTvEvent) {
            holder.tvGameStatusBadge.setVisibility(View.VISIBLE);
            if (isReal) {
                holder.tvGameStatusBadge.setText(R.string.live_channels_live_badge);
                applyGameBadgeStyle(holder.tvGameStatusBadge, true);
            } else if (isOver) {
                holder.tvGameStatusBadge.setText("Encerrado");
                applyGameBadgeStyle(holder.tvGameStatusBadge, false);
            } else if (startMs > 0L) {
                holder.tvGameStatusBadge.setText("Hoje • " + formatTime(startMs));
                applyGameBadgeStyle(holder.tvGameStatusBadge, false);
            } else {
                holder.tvGameStatusBadge.setText("Em breve");
                applyGameBadgeStyle(holder.tvGameStatusBadge, false);
            }
        } else if (hasSchedule && startMs > 0L) {
            holder.tvGameStatusBadge.setVisibility(View.VISIBLE);
            holder.tvGameStatusBadge.setText("Hoje • " + formatTime(startMs));
            applyGameBadgeStyle(holder.tvGameStatusBadge, false);
        } else {
            holder.tvGameStatusBadge.setVisibility(View.GONE);
        }
        // Rows that are not TV events use a separate live badge when inside the live window, while
        // their status badge keeps showing the start time.
        holder.tvGameLiveBadge.setVisibility(!isTvEvent && isReal ? View.VISIBLE : View.GONE);

        // The game progress bar appears only with a schedule window and is reset to 0 without one.
        holder.progressGame.setVisibility(hasSchedule ? View.VISIBLE : View.GONE);
        holder.progressGame.setProgress(hasSchedule ? item.getProgressPercent() : 0);

        // TV event cards hide the program title and rely on the championship label instead.
        holder.tvProgramTitle.setVisibility(isTvEvent ? View.GONE : View.VISIBLE);
        holder.tvProgramTitle.setText(isTvEvent ? "" : resolveProgramTitle(item));
        holder.tvProgramWindow.setVisibility(hasSchedule ? View.VISIBLE : View.GONE);
        holder.tvProgramWindow.setText(hasSchedule ? item.getScheduleWindowText() : "");
        // Standard-row views are hidden and cleared so the card shows only its game fields, even
        // on a holder that was last bound as a standard row.
        holder.progressProgram.setVisibility(View.GONE);
        holder.progressProgram.setProgress(0);
        holder.tvContentRating.setVisibility(View.GONE);
        holder.tvNextProgram.setVisibility(View.GONE);
        holder.tvNextProgram.setText("");

        // Active styling runs last; in games-day mode it sets the card stroke and background, then
        // returns early.
        bindActiveState(holder, item);
    }

    /**
     * A missing URL hides the view; a present one shows it and loads the logo.
     */
    private void bindTeamLogo(android.widget.ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            ImageLoader.loadLogo(view, "");
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ImageLoader.loadLogo(view, url);
    }

    /**
     * Hides every games-day view, restores the fixed logo height and sets the tag to FALSE so any
     * pending 16:9 resize callback exits without acting.
     */
    private void resetGameArtwork(ChannelHolder holder) {
        setLogoContainerHeight(holder, false);
        holder.logoContainer.setTag(Boolean.FALSE);
        holder.ivGameBackground.setVisibility(View.GONE);
        holder.viewGameShade.setVisibility(View.GONE);
        holder.lytGameMatchup.setVisibility(View.GONE);
        holder.tvGameChampionship.setVisibility(View.GONE);
        holder.tvGameChampionship.setText("");
        holder.tvGameStatusBadge.setVisibility(View.GONE);
        holder.tvGameLiveBadge.setVisibility(View.GONE);
        holder.progressGame.setVisibility(View.GONE);
        holder.progressGame.setProgress(0);
        holder.ivHomeTeamLogo.setVisibility(View.GONE);
        holder.ivAwayTeamLogo.setVisibility(View.GONE);
    }

    /**
     * Standard rows get a fixed 112dp height at once. Game cards get a 16:9 height computed from
     * the measured width, posted so that layout has run; for example, a width of 320px gives
     * round(320 * 9 / 16) = 180px.
     */
    private void setLogoContainerHeight(ChannelHolder holder, boolean isGameCard) {
        if (!isGameCard) {
            android.view.ViewGroup.LayoutParams params = holder.logoContainer.getLayoutParams();
            params.height = Math.round(dp(holder.itemView, 112));
            holder.logoContainer.setLayoutParams(params);
            return;
        }

        holder.logoContainer.post(() -> {
            if (!Boolean.TRUE.equals(holder.logoContainer.getTag())) {
                return;
            }
            int width = holder.logoContainer.getWidth();
            // A width of 0 means the view has not been laid out yet, so the resize is skipped.
            if (width <= 0) {
                return;
            }
            android.view.ViewGroup.LayoutParams params = holder.logoContainer.getLayoutParams();
            int height = Math.round((width * 9f) / 16f);
            // Layout params are reassigned only when the height actually changes, which avoids an
            // extra layout request.
            if (params.height != height) {
                params.height = height;
                holder.logoContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * Live badges use a drawable resource; every other status gets a dark, 4dp-rounded rectangle
     * built on each call.
     */
    private void applyGameBadgeStyle(TextView badge, boolean isLiveBadge) {
        if (isLiveBadge) {
            badge.setBackgroundResource(R.drawable.bg_live_channel_live_badge);
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(240, 49, 51, 57));
        drawable.setCornerRadius(dp(badge, 4));
        badge.setBackground(drawable);
    }

    /**
     * Returns the first value if it is non-empty, otherwise the second with null turned into empty
     * text.
     */
    private String firstNonEmpty(String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return second == null ? "" : second;
    }

    /**
     * Always formats as 24-hour HH:mm in the America/Sao_Paulo zone, whatever the device time zone
     * is, using a new formatter on each call.
     */
    private String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return format.format(new Date(millis));
    }

    /**
     * Recycled views may keep a half-finished fade, so every path that skips the animation resets
     * alpha and translation to their final values.
     */
    private void applyEntranceAnimation(ChannelHolder holder, int position) {
        if (!entranceAnimationEnabled) {
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            return;
        }

        // Only positions 0 through 16 animate, each at most once per reset.
        if (position > 16 || position <= lastAnimatedPosition) {
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            return;
        }

        // Each row fades in while sliding up from 10dp. The delay is 18ms per position capped at
        // 120ms: position 5 waits 90ms and position 7 waits 120ms instead of 126ms.
        holder.itemView.setAlpha(0f);
        holder.itemView.setTranslationY(dp(holder.itemView, 10));
        // Any earlier animation on the recycled view is cancelled first so it cannot finish over
        // the new start values.
        holder.itemView.animate().cancel();
        holder.itemView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220)
                .setStartDelay(Math.min(120L, position * 18L))
                .start();
        lastAnimatedPosition = position;
    }

    /**
     * Converts dp to pixels using the display density; for example, at density 2.0 a value of 10dp
     * gives 20px.
     */
    private float dp(View view, int value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds at most two capital letters from the first letters of whitespace-separated words:
     * "sports channel one" gives "SC" and "news" gives "N". Empty or blank names give "TV".
     */
    private String buildInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "TV";
        }

        // Trimming before the split prevents an empty first token from leading whitespace; the
        // loop still skips any empty tokens.
        String[] parts = name.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String item : parts) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            builder.append(Character.toUpperCase(item.charAt(0)));
            if (builder.length() >= 2) {
                break;
            }
        }

        if (builder.length() == 0) {
            return "TV";
        }
        return builder.toString().toUpperCase(Locale.US);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The id is the String hash of the channel id. Out-of-range positions and empty or null ids
     * return NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= items.size()) {
            return RecyclerView.NO_ID;
        }
        String channelId = safe(items.get(position).getChannelId());
        return channelId.isEmpty() ? RecyclerView.NO_ID : channelId.hashCode();
    }

    /**
     * Both lists are copied before diffing so the callback sees fixed snapshots; a null argument
     * counts as an empty list, and move detection is off.
     */
    public void setItems(ArrayList<LiveChannelItem> newItems) {
        ArrayList<LiveChannelItem> oldItems = new ArrayList<>(items);
        ArrayList<LiveChannelItem> incomingItems = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        // The first non-empty load plays the staggered entrance, and later updates show rows
        // without it.
        boolean shouldAnimateEntrance = oldItems.isEmpty() && !incomingItems.isEmpty();
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return incomingItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                LiveChannelItem oldItem = oldItems.get(oldItemPosition);
                LiveChannelItem newItem = incomingItems.get(newItemPosition);
                return safe(oldItem.getChannelId()).equals(safe(newItem.getChannelId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                LiveChannelItem oldItem = oldItems.get(oldItemPosition);
                LiveChannelItem newItem = incomingItems.get(newItemPosition);
                return hasSameVisualState(oldItem, newItem)
                        && hasSameTimingState(oldItem, newItem);
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                LiveChannelItem oldItem = oldItems.get(oldItemPosition);
                LiveChannelItem newItem = incomingItems.get(newItemPosition);
                if (hasSameVisualState(oldItem, newItem) && !hasSameTimingState(oldItem, newItem)) {
                    return PAYLOAD_TIMING;
                }
                return null;
            }
        }, false);

        // The list is swapped before dispatch so the binds triggered by dispatchUpdatesTo read the
        // new items.
        items.clear();
        items.addAll(incomingItems);
        if (shouldAnimateEntrance) {
            entranceAnimationEnabled = true;
            lastAnimatedPosition = -1;
        } else {
            entranceAnimationEnabled = false;
        }
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Null is treated as empty and an unchanged id does nothing. Otherwise only the old and new
     * active rows are rebound with PAYLOAD_ACTIVE.
     */
    public void setActiveChannelId(String activeChannelId) {
        String normalized = activeChannelId == null ? "" : activeChannelId;
        if (TextUtils.equals(this.activeChannelId, normalized)) {
            return;
        }

        // The previous row is looked up before the field is overwritten; a channel not in the list
        // gives -1 and is skipped.
        int previousIndex = findChannelIndex(this.activeChannelId);
        this.activeChannelId = normalized;
        int currentIndex = findChannelIndex(normalized);

        if (previousIndex >= 0) {
            notifyItemChanged(previousIndex, PAYLOAD_ACTIVE);
        }
        if (currentIndex >= 0) {
            notifyItemChanged(currentIndex, PAYLOAD_ACTIVE);
        }
    }

    /**
     * With an empty list the end index is -1, and the range method returns early.
     */
    public void notifyTimingUpdated() {
        notifyTimingUpdated(0, items.size() - 1);
    }

    /**
     * A negative start is rejected rather than clamped, while the end is clamped to the last
     * index: with 10 items, a range of 8..20 becomes 8..9 and a count of 2.
     */
    public void notifyTimingUpdated(int startPosition, int endPosition) {
        if (items.isEmpty() || startPosition < 0 || endPosition < startPosition) {
            return;
        }
        int safeStart = Math.max(0, startPosition);
        int safeEnd = Math.min(items.size() - 1, endPosition);
        if (safeEnd < safeStart) {
            return;
        }
        notifyItemRangeChanged(safeStart, safeEnd - safeStart + 1, PAYLOAD_TIMING);
    }

    public void setOnChannelActionListener(OnChannelActionListener onChannelActionListener) {
        this.onChannelActionListener = onChannelActionListener;
    }

    /**
     * Switching mode changes the layout of every row, so all rows are rebound and the animation
     * counter is reset; entranceAnimationEnabled keeps its value.
     */
    public void setGamesDayMode(boolean gamesDayMode) {
        if (this.gamesDayMode == gamesDayMode) {
            return;
        }
        this.gamesDayMode = gamesDayMode;
        lastAnimatedPosition = -1;
        if (!items.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns the first matching position, or -1 for an empty id or no match.
     */
    private int findChannelIndex(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (channelId.equals(items.get(i).getChannelId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fields that affect a row's header and artwork. Any difference here means a full rebind, not
     * a timing payload.
     */
    private boolean hasSameVisualState(LiveChannelItem oldItem, LiveChannelItem newItem) {
        return safe(oldItem.getChannelName()).equals(safe(newItem.getChannelName()))
                && safe(oldItem.getLogoUrl()).equals(safe(newItem.getLogoUrl()))
                && safe(oldItem.getCategoryName()).equals(safe(newItem.getCategoryName()))
                && oldItem.isTvEvent() == newItem.isTvEvent()
                && safe(oldItem.getEventBannerUrl()).equals(safe(newItem.getEventBannerUrl()))
                && safe(oldItem.getChampionshipName()).equals(safe(newItem.getChampionshipName()))
                && safe(oldItem.getChampionshipLogoUrl()).equals(safe(newItem.getChampionshipLogoUrl()))
                && safe(oldItem.getHomeTeamName()).equals(safe(newItem.getHomeTeamName()))
                && safe(oldItem.getHomeTeamLogoUrl()).equals(safe(newItem.getHomeTeamLogoUrl()))
                && safe(oldItem.getAwayTeamName()).equals(safe(newItem.getAwayTeamName()))
                && safe(oldItem.getAwayTeamLogoUrl()).equals(safe(newItem.getAwayTeamLogoUrl()));
    }

    /**
     * Fields refreshed by the timing payload. Progress percent and the live flag are included, so
     * a progress change alone produces a timing payload.
     */
    private boolean hasSameTimingState(LiveChannelItem oldItem, LiveChannelItem newItem) {
        return safe(oldItem.getCurrentProgramTitle()).equals(safe(newItem.getCurrentProgramTitle()))
                && safe(oldItem.getNextProgramTitle()).equals(safe(newItem.getNextProgramTitle()))
                && safe(oldItem.getScheduleWindowText()).equals(safe(newItem.getScheduleWindowText()))
                && safe(oldItem.getContentRating()).equals(safe(newItem.getContentRating()))
                && oldItem.getProgressPercent() == newItem.getProgressPercent()
                && oldItem.isLiveNow() == newItem.isLiveNow();
    }

    /**
     * Turns null into empty text so the equals checks and hashing never see null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Looks up all row views once per inflated layout so binds do not search the view tree again.
     */
    static class ChannelHolder extends RecyclerView.ViewHolder {
        final MaterialCardView cardChannel;
        final FrameLayout logoContainer;
        final View viewActiveAccent;
        final ShapeableImageView ivLogo;
        final TextView tvLogoFallback;
        final ImageView ivGameBackground;
        final View viewGameShade;
        final TextView tvGameStatusBadge;
        final TextView tvGameLiveBadge;
        final ViewGroup lytGameMatchup;
        final ImageView ivHomeTeamLogo;
        final ImageView ivAwayTeamLogo;
        final TextView tvGameChampionship;
        final ProgressBar progressGame;
        final TextView tvChannelName;
        final TextView tvChannelSubtitle;
        final TextView tvProgramTitle;
        final TextView tvLiveBadge;
        final TextView tvProgramWindow;
        final TextView tvContentRating;
        final ProgressBar progressProgram;
        final TextView tvNextProgram;
        final MaterialButton btnWatchNow;

        ChannelHolder(@NonNull View itemView) {
            super(itemView);
            cardChannel = itemView.findViewById(R.id.cardChannel);
            logoContainer = itemView.findViewById(R.id.logoContainer);
            viewActiveAccent = itemView.findViewById(R.id.viewActiveAccent);
            ivLogo = itemView.findViewById(R.id.ivChannelLogo);
            tvLogoFallback = itemView.findViewById(R.id.tvLogoFallback);
            ivGameBackground = itemView.findViewById(R.id.ivGameBackground);
            viewGameShade = itemView.findViewById(R.id.viewGameShade);
            tvGameStatusBadge = itemView.findViewById(R.id.tvGameStatusBadge);
            tvGameLiveBadge = itemView.findViewById(R.id.tvGameLiveBadge);
            lytGameMatchup = itemView.findViewById(R.id.lytGameMatchup);
            ivHomeTeamLogo = itemView.findViewById(R.id.ivHomeTeamLogo);
            ivAwayTeamLogo = itemView.findViewById(R.id.ivAwayTeamLogo);
            tvGameChampionship = itemView.findViewById(R.id.tvGameChampionship);
            progressGame = itemView.findViewById(R.id.progressGame);
            tvChannelName = itemView.findViewById(R.id.tvChannelName);
            tvChannelSubtitle = itemView.findViewById(R.id.tvChannelSubtitle);
            tvProgramTitle = itemView.findViewById(R.id.tvProgramTitle);
            tvLiveBadge = itemView.findViewById(R.id.tvLiveBadge);
            tvProgramWindow = itemView.findViewById(R.id.tvProgramWindow);
            tvContentRating = itemView.findViewById(R.id.tvContentRating);
            progressProgram = itemView.findViewById(R.id.progressProgram);
            tvNextProgram = itemView.findViewById(R.id.tvNextProgram);
            btnWatchNow = itemView.findViewById(R.id.btnWatchNow);
        }
    }
}
