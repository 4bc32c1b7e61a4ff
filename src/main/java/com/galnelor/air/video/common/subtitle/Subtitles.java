/*
 * Loaded subtitles: getSubtitleForTime gives the lines to show at a time, along with the time
 * until which those lines stay valid, and close ends their use.
 */
package com.galnelor.air.video.common.subtitle;

import java.text.AttributedString;
import java.util.List;

public interface Subtitles {
    Subtitle getSubtitleForTime(double time);

    void close();

    static class Subtitle {
        private final List<AttributedString> lines;
        private final double validUntilTime;

        public Subtitle(List<AttributedString> lines, double validUntilTime) {
            this.lines = lines;
            this.validUntilTime = validUntilTime;
        }

        public List<AttributedString> getLines() {
            return lines;
        }

        public double getValidUntilTime() {
            return validUntilTime;
        }
    }
}
