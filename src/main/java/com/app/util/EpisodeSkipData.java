/*
 * Holds the intro and recap time ranges of an episode. Each range has a start and end in
 * milliseconds and a confidence value, and only the confidence has a getter.
 */
package com.app.util;

public class EpisodeSkipData {

    private final Segment intro;
    private final Segment recap;

    public EpisodeSkipData(Segment intro, Segment recap) {
        this.intro = intro;
        this.recap = recap;
    }

    public Segment getIntro() {
        return intro;
    }

    public Segment getRecap() {
        return recap;
    }

    public static class Segment {
        private final long startMs;
        private final long endMs;
        private final double confidence;

        public Segment(long startMs, long endMs, double confidence) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.confidence = confidence;
        }

        public double getConfidence() {
            return confidence;
        }
    }
}
