/*
 * Holds one Subtitles source and passes close() through to it.
 */
package com.galnelor.air.video.common.subtitle;

public class SubtitleState {

    private final Subtitles subtitles;

    public SubtitleState(Subtitles subtitles) {
        this.subtitles = subtitles;
    }

    public Subtitles getSubtitles() {
        return subtitles;
    }

    public void close() {
        subtitles.close();
    }
}
