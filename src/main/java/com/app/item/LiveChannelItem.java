/*
 * Holds one live channel's catalog fields, match and event details, and program-guide runtime
 * state, and inherits per-language, per-quality stream sources from StreamVariantData. Callers
 * load a schedule with setProgramSchedule, then call updateRuntimeState with the current time.
 * That call picks the program covering that time, or else the nearest upcoming one, and copies its
 * window, title, rating and next title into the fields. It then derives progress, remaining-time
 * text and an HH:mm window label from them. Progress and the two text fields have no setters, so
 * updateRuntimeState is their only writer.
 */
package com.app.item;

import com.app.util.LiveEpgService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LiveChannelItem extends StreamVariantData {
    private String channelId;
    private String channelName;
    private String logoUrl;
    private String streamUrl;
    private String streamUrl2;
    private String streamUrl3;
    private String streamType;
    private String xmltvChannelId;
    private String categoryId;
    private String categoryName;
    private String epgSourceUrl;
    private String eventBannerUrl;
    private String championshipName;
    private String championshipLogoUrl;
    private String homeTeamName;
    private String homeTeamLogoUrl;
    private String awayTeamName;
    private String awayTeamLogoUrl;
    private boolean tvEvent;
    private boolean premium;
    /**
     * Any order given to setOrder that is smaller than Integer.MAX_VALUE comes first in an
     * ascending sort, ahead of items whose order was never set.
     */
    private int order = Integer.MAX_VALUE;
    private String currentProgramTitle;
    private String nextProgramTitle;
    private String contentRating;
    /**
     * Start and end are epoch milliseconds; zero or a negative value means unknown. The window
     * counts only when start is positive and end is later than start.
     */
    private long currentProgramStartMs;
    private long currentProgramEndMs;
    /**
     * Permille stays within 0 to 1000, and percent is permille divided by 10 with the remainder
     * dropped.
     */
    private int progressPercent;
    private int progressPermille;
    private String remainingTimeText;
    private String scheduleWindowText;
    /**
     * These three flags are only stored and returned here; nothing in this class reads or changes
     * them.
     */
    private boolean epgFetchAttempted;
    private boolean detailsFetchAttempted;
    private boolean epgRequestInProgress;
    /**
     * The list is final and its reference never changes: setProgramSchedule refills it in place,
     * and it never contains null entries.
     */
    private final ArrayList<LiveEpgService.ProgramSnapshot> programSchedule = new ArrayList<>();

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrl2() {
        return streamUrl2;
    }

    public void setStreamUrl2(String streamUrl2) {
        this.streamUrl2 = streamUrl2;
    }

    public String getStreamUrl3() {
        return streamUrl3;
    }

    public void setStreamUrl3(String streamUrl3) {
        this.streamUrl3 = streamUrl3;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getXmltvChannelId() {
        return xmltvChannelId;
    }

    public void setXmltvChannelId(String xmltvChannelId) {
        this.xmltvChannelId = xmltvChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getEpgSourceUrl() {
        return epgSourceUrl;
    }

    public void setEpgSourceUrl(String epgSourceUrl) {
        this.epgSourceUrl = epgSourceUrl;
    }

    public boolean isTvEvent() {
        return tvEvent;
    }

    public void setTvEvent(boolean tvEvent) {
        this.tvEvent = tvEvent;
    }

    public String getEventBannerUrl() {
        return eventBannerUrl;
    }

    public void setEventBannerUrl(String eventBannerUrl) {
        this.eventBannerUrl = eventBannerUrl;
    }

    public String getChampionshipName() {
        return championshipName;
    }

    public void setChampionshipName(String championshipName) {
        this.championshipName = championshipName;
    }

    public String getChampionshipLogoUrl() {
        return championshipLogoUrl;
    }

    public void setChampionshipLogoUrl(String championshipLogoUrl) {
        this.championshipLogoUrl = championshipLogoUrl;
    }

    public String getHomeTeamName() {
        return homeTeamName;
    }

    public void setHomeTeamName(String homeTeamName) {
        this.homeTeamName = homeTeamName;
    }

    public String getHomeTeamLogoUrl() {
        return homeTeamLogoUrl;
    }

    public void setHomeTeamLogoUrl(String homeTeamLogoUrl) {
        this.homeTeamLogoUrl = homeTeamLogoUrl;
    }

    public String getAwayTeamName() {
        return awayTeamName;
    }

    public void setAwayTeamName(String awayTeamName) {
        this.awayTeamName = awayTeamName;
    }

    public String getAwayTeamLogoUrl() {
        return awayTeamLogoUrl;
    }

    public void setAwayTeamLogoUrl(String awayTeamLogoUrl) {
        this.awayTeamLogoUrl = awayTeamLogoUrl;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCurrentProgramTitle() {
        return currentProgramTitle;
    }

    public void setCurrentProgramTitle(String currentProgramTitle) {
        this.currentProgramTitle = currentProgramTitle;
    }

    public String getNextProgramTitle() {
        return nextProgramTitle;
    }

    public void setNextProgramTitle(String nextProgramTitle) {
        this.nextProgramTitle = nextProgramTitle;
    }

    public String getContentRating() {
        return contentRating;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public long getCurrentProgramStartMs() {
        return currentProgramStartMs;
    }

    public void setCurrentProgramStartMs(long currentProgramStartMs) {
        this.currentProgramStartMs = currentProgramStartMs;
    }

    public long getCurrentProgramEndMs() {
        return currentProgramEndMs;
    }

    public void setCurrentProgramEndMs(long currentProgramEndMs) {
        this.currentProgramEndMs = currentProgramEndMs;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public int getProgressPermille() {
        return progressPermille;
    }

    public String getRemainingTimeText() {
        return remainingTimeText;
    }

    public String getScheduleWindowText() {
        return scheduleWindowText;
    }

    public boolean isEpgFetchAttempted() {
        return epgFetchAttempted;
    }

    public void setEpgFetchAttempted(boolean epgFetchAttempted) {
        this.epgFetchAttempted = epgFetchAttempted;
    }

    public boolean isDetailsFetchAttempted() {
        return detailsFetchAttempted;
    }

    public void setDetailsFetchAttempted(boolean detailsFetchAttempted) {
        this.detailsFetchAttempted = detailsFetchAttempted;
    }

    public boolean isEpgRequestInProgress() {
        return epgRequestInProgress;
    }

    public void setEpgRequestInProgress(boolean epgRequestInProgress) {
        this.epgRequestInProgress = epgRequestInProgress;
    }

    public boolean hasScheduleWindow() {
        // An end equal to the start, for example both at 20:00, gives no window, so no division by
        // a zero length happens later.
        return currentProgramStartMs > 0L && currentProgramEndMs > currentProgramStartMs;
    }

    public boolean isLiveNow() {
        // True when any one of the three sources is present; the current time is not checked.
        return hasPrimaryStream() || hasScheduleWindow() || hasEpgSource();
    }

    public boolean hasEpgSource() {
        // A value made only of whitespace counts as missing, the same rule hasPrimaryStream uses.
        return epgSourceUrl != null && !epgSourceUrl.trim().isEmpty();
    }

    public boolean hasPrimaryStream() {
        return streamUrl != null && !streamUrl.trim().isEmpty();
    }

    public void setProgramSchedule(ArrayList<LiveEpgService.ProgramSnapshot> schedule) {
        // The list is cleared first, so a null or empty argument leaves no schedule.
        // syncFromProgramSchedule then returns early and keeps the window and titles set earlier.
        programSchedule.clear();
        if (schedule == null) {
            return;
        }

        for (LiveEpgService.ProgramSnapshot program : schedule) {
            if (program == null) {
                continue;
            }
            // Stores the result of copy() rather than the caller's instance, and null entries are
            // dropped.
            programSchedule.add(program.copy());
        }
    }

    public boolean hasProgramSchedule() {
        return !programSchedule.isEmpty();
    }

    /**
     * syncFromProgramSchedule must run first so that progress and texts are computed from the
     * program chosen for nowMs, not from the previous one.
     */
    public void updateRuntimeState(long nowMs) {
        syncFromProgramSchedule(nowMs);

        // Only the derived fields are reset here; titles and rating keep their last values.
        if (!hasScheduleWindow()) {
            progressPercent = 0;
            progressPermille = 0;
            remainingTimeText = "";
            scheduleWindowText = "";
            return;
        }

        long start = currentProgramStartMs;
        long end = currentProgramEndMs;
        long total = Math.max(1L, end - start);
        // Elapsed time is clamped: before the start it is 0, and after the end it equals total, so
        // permille never leaves the 0 to 1000 range.
        long elapsed = Math.max(0L, Math.min(total, nowMs - start));
        // Example: a window from 10:00 to 11:00 gives total 3,600,000 ms. At 10:15, elapsed is
        // 900,000, so permille is 250 and percent is 25.
        progressPermille = (int) Math.max(0L, Math.min(1000L, (elapsed * 1000L) / total));
        progressPercent = progressPermille / 10;

        long remainingMs = Math.max(0L, end - nowMs);
        // Rounds up to whole minutes: 90,000 ms gives 1.5, so 2 min, and even 1 ms gives 1 min.
        // The result is 0 only once nowMs reaches the end.
        int remainingMin = (int) Math.ceil(remainingMs / 60000d);
        if (remainingMin <= 0) {
            remainingTimeText = "0 min restante";
        } else {
            // Locale.US fixes the digit format; the word uses its singular form for exactly one
            // minute and its plural form otherwise.
            remainingTimeText = String.format(Locale.US, "%d min %s", remainingMin,
                remainingMin == 1 ? "restante" : "restantes");
        }

        scheduleWindowText = formatWindow(start, end);
    }

    /**
     * Each field is overwritten only when the chosen snapshot supplies a usable value. A missing
     * start, end, title or rating therefore keeps whatever the item held before.
     */
    private void syncFromProgramSchedule(long nowMs) {
        if (programSchedule.isEmpty()) {
            return;
        }

        int currentIndex = resolveCurrentProgramIndex(nowMs);
        if (currentIndex < 0 || currentIndex >= programSchedule.size()) {
            return;
        }

        LiveEpgService.ProgramSnapshot current = programSchedule.get(currentIndex);
        if (current == null) {
            return;
        }

        if (current.startMs > 0L) {
            currentProgramStartMs = current.startMs;
        }
        if (current.endMs > 0L) {
            currentProgramEndMs = current.endMs;
        }
        // When the snapshot has no usable end, the next program's start closes the window, but
        // only if it comes later. For example, a start of 20:00 with an end of 0 and a next start
        // of 21:00 gives a window of 20:00 to 21:00.
        if (currentProgramStartMs > 0L && currentProgramEndMs <= currentProgramStartMs) {
            int nextIndex = currentIndex + 1;
            if (nextIndex < programSchedule.size()) {
                LiveEpgService.ProgramSnapshot nextProgram = programSchedule.get(nextIndex);
                if (nextProgram != null && nextProgram.startMs > currentProgramStartMs) {
                    currentProgramEndMs = nextProgram.startMs;
                }
            }
        }
        if (current.title != null && !current.title.trim().isEmpty()) {
            currentProgramTitle = current.title;
        }
        if (current.contentRating != null && !current.contentRating.trim().isEmpty()) {
            contentRating = current.contentRating;
        }

        // The next list entry's title is preferred; the snapshot's own nextTitle is used only when
        // that one is blank. The stored value is never null.
        String resolvedNext = "";
        int nextIndex = currentIndex + 1;
        if (nextIndex < programSchedule.size()) {
            LiveEpgService.ProgramSnapshot next = programSchedule.get(nextIndex);
            if (next != null && next.title != null) {
                resolvedNext = next.title;
            }
        }
        if ((resolvedNext == null || resolvedNext.trim().isEmpty()) && current.nextTitle != null) {
            resolvedNext = current.nextTitle;
        }
        nextProgramTitle = resolvedNext == null ? "" : resolvedNext;
    }

    /**
     * Scans in list order without sorting. The first entry whose half-open window [start, end)
     * contains nowMs wins at once. Otherwise the entry with the earliest start after nowMs is
     * chosen, and otherwise the last index. Entries without a usable window are ignored in both
     * tests. For example, with 20:00–21:00 and 21:00–22:00 at exactly 21:00, the first fails
     * because nowMs is not below its end, and index 1 is returned.
     */
    private int resolveCurrentProgramIndex(long nowMs) {
        int inWindowIndex = -1;
        int fallbackIndex = -1;
        long nearestStart = Long.MAX_VALUE;

        for (int i = 0; i < programSchedule.size(); i++) {
            LiveEpgService.ProgramSnapshot program = programSchedule.get(i);
            if (program == null) {
                continue;
            }

            long endMs = program.endMs;
            // When the end is missing, the following entry's start is borrowed. If that start is
            // also 0, hasWindow stays false for this entry.
            if (endMs <= program.startMs && i + 1 < programSchedule.size()) {
                LiveEpgService.ProgramSnapshot following = programSchedule.get(i + 1);
                if (following != null) {
                    endMs = following.startMs;
                }
            }
            boolean hasWindow = program.startMs > 0L && endMs > program.startMs;
            if (hasWindow && nowMs >= program.startMs && nowMs < endMs) {
                inWindowIndex = i;
                break;
            }

            // The strict comparison keeps the earlier index when two upcoming programs share a
            // start time.
            if (hasWindow && program.startMs > nowMs && program.startMs < nearestStart) {
                nearestStart = program.startMs;
                fallbackIndex = i;
            }
        }

        if (inWindowIndex >= 0) {
            return inWindowIndex;
        }
        if (fallbackIndex >= 0) {
            return fallbackIndex;
        }
        // Reached when every program has ended or none has a usable window; the last entry is
        // returned even if it lies in the past.
        return programSchedule.size() - 1;
    }

    /**
     * Returns an empty string for a missing or inverted window. Otherwise it formats 24-hour times
     * in the device's default locale and time zone, for example "20:00 - 21:30". A new formatter
     * is built on each call.
     */
    private String formatWindow(long start, long end) {
        if (start <= 0L || end <= start) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(start)) + " - " + sdf.format(new Date(end));
    }
}
