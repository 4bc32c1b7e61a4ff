/*
 * Holds subtitles loaded fully ahead of time as timed entries, and answers which lines show at a
 * given time. Entries are added first, and then fixSubtitles sorts them and adjusts short
 * durations. getSubtitleForTime relies on that sorted order, and it also permanently removes
 * entries that ended long before the requested time.
 */
package com.galnelor.air.video.common.subtitle;

import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StaticSubtitles implements Subtitles {
    
    public static class Entry implements Comparable<Entry> {
        
        private final double startTime;
        private final double duration;
        private final List<AttributedString> lines;

        public Entry(double startTime, double duration, List<AttributedString> lines) {
            this.startTime = startTime;
            this.duration = duration;
            this.lines = lines;
        }

        public double getStartTime() {
            return startTime;
        }

        public double getDuration() {
            return duration;
        }

        public double getEndTime() {
            return startTime + duration;
        }

        public List<AttributedString> getLines() {
            return lines;
        }

        /**
         * Orders by start time only, so entries with equal starts compare as equal;
         * Collections.sort is stable, which keeps such entries in the order they were added.
         */
        public int compareTo(Entry o) {
            double delta = startTime - o.startTime;
            if (delta < 0) {
                return -1;
            } else if (delta == 0) {
                return 0;
            } else {
                return 1;
            }
        }
    }
    
    private final List<Entry> entries = new ArrayList<Entry>();
    
    public void addEntry(Entry entry) {
        entries.add(entry);
    }
    
    /**
     * An entry shorter than 3 is stretched up to the next start, capped at 3, and is dropped if
     * the next entry starts at the same time or earlier. For example, an entry at 10 with duration
     * 1 becomes 2 if the next starts at 12, becomes 3 if the next starts at 20, and is dropped if
     * the next starts at 10. Entries of 3 or longer stay unchanged.
     */
    public void fixSubtitles() {
        Collections.sort(entries);
        List<Entry> fixed = new ArrayList<Entry>();
        for (int i = 0; i < entries.size(); i++) {
            // The last entry has no successor, so Double.MAX_VALUE makes its new duration the cap
            // of 3.
            double nextStart = (i + 1 < entries.size() ? entries.get(i + 1).getStartTime() : Double.MAX_VALUE);
            Entry entry = entries.get(i);
            if (entry.getDuration() < 3) {
                double newDuration = (nextStart - entry.getStartTime());
                if (newDuration > 3) {
                    newDuration = 3;
                }
                if (newDuration > 0) {
                    entry = new Entry(entry.getStartTime(), newDuration, entry.getLines());
                } else {
                    continue;
                }
            }
            fixed.add(entry);
        }
        entries.clear();
        entries.addAll(fixed);
    }

    public List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public Subtitle getSubtitleForTime(double time) {
        // drop entries that ended well before the requested time
        while (!entries.isEmpty() && entries.iterator().next().getEndTime() < time - 10.0) {
            entries.remove(0);
        }
        // End time reported when no active or later entry gives an earlier bound.
        double endTime = 1.0E8;
        List<AttributedString> lines = new ArrayList<AttributedString>();
        for (Entry e : getEntries()) {
            // Gathers the lines of every entry covering the time; endTime becomes the earliest end
            // among them or the next start, whichever comes first. The loop stops at the first
            // future entry, which relies on the sorted order.
            if (e.getStartTime() <= time && e.getEndTime() >= time) {
                lines.addAll(e.getLines());
                if (endTime > e.getEndTime()) {
                    endTime = e.getEndTime();
                }
            } else if (e.getStartTime() > time) {
                if (endTime > e.getStartTime()) {
                    endTime = e.getStartTime();
                }
                break;
            }
        }
        return new Subtitle(lines, endTime);
    }

    public void close() {
    }
}
