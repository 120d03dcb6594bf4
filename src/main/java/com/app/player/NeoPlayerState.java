/*
 * Decides whether a live offset is close enough to count as at the live edge.
 */
package com.app.player;

import androidx.media3.common.C;

public final class NeoPlayerState {

    private static final long LIVE_EDGE_THRESHOLD_MS = 15_000L;

    private NeoPlayerState() {
    }

    public static boolean isLiveEdge(long offsetMs) {
        return offsetMs == C.TIME_UNSET || offsetMs <= LIVE_EDGE_THRESHOLD_MS;
    }
}
