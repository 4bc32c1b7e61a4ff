/*
 * Serves the text of one subtitle track in a parsed Matroska file, reading clusters lazily as
 * playback time moves forward. The constructor fixes the track format (plain text, SSA/ASS or
 * unknown) and, for SSA, parses the style header from the track's codec private data. The first
 * getSubtitleForTime call seeks to the cluster for that time. From then on two lists are kept:
 * entries holds blocks already merged, and nextClusterEntries holds the blocks of the read-ahead
 * cluster at nextClusterState. Each reply gives the lines to show and the time of the next change,
 * so the caller knows when to ask again.
 */
package com.galnelor.air.video.common.subtitle.loader.mkv;

import com.galnelor.air.video.common.mkv.MkvFile;
import com.galnelor.air.video.common.mkv.MkvTrack;
import com.galnelor.air.video.common.mkv.ebml.EbmlReader;
import com.galnelor.air.video.common.subtitle.Subtitles;
import com.galnelor.air.video.common.subtitle.loader.srt.SrtAttributeParser;
import com.galnelor.air.video.common.subtitle.loader.ssa.FormatParser;
import com.galnelor.air.video.common.subtitle.loader.ssa.SubtitleHeader;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MkvSubtitles implements Subtitles {

    private final MkvFile mkvFile;
    private final int trackNumber;
    private final Type type;
    private final SubtitleHeader header;

    /**
     * Null until the first getSubtitleForTime call. Both that method and finished() use the null
     * to tell that init has not run yet.
     */
    private List<Entry> entries;
    private double nextClusterTime;
    private EbmlReader.State nextClusterState;
    private List<Entry> nextClusterEntries;

    /**
     * Ordering compares start times only. Entries with equal starts compare as 0, and the stable
     * Collections.sort keeps them in the order they were added.
     */
    private class Entry implements Comparable<Entry> {
        private double start;
        private double end;
        private String text;
        /**
         * Set once the minimum-duration rule has been applied, so an entry is stretched or capped
         * at most once.
         */
        private boolean adjusted;

        public Entry(double start, double end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }

        public int compareTo(Entry o) {
            if (start == o.start) {
                return 0;
            } else if (start < o.start) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    private static enum Type {
        SRT,
        SSA,
        UNKNOWN
    }

    /**
     * type must be assigned before getHeader runs, because getHeader returns null unless type is
     * SSA.
     */
    public MkvSubtitles(MkvFile mkvFile, int streamNumber) {
        this.mkvFile = mkvFile;
        this.trackNumber = streamNumber;
        this.type = getSubtitleType();
        this.header = getHeader();
    }

    /**
     * Any failure becomes UNKNOWN: a track that is not a subtitle, an unknown codec, or an
     * exception from getTrack. getSubtitleForTime then answers with no text.
     */
    private MkvSubtitles.Type getSubtitleType() {
        try {
            MkvTrack track = mkvFile.getTrack(trackNumber);
            if (track.getTrackType() != MkvTrack.TYPE_SUBTITLE) {
                throw new IllegalStateException("Track is not subtitle type.");
            }

            if ("S_TEXT/UTF8".equals(track.getCodecId())) {
                return Type.SRT;
            } else if ("S_TEXT/SSA".equals(track.getCodecId()) || "S_TEXT/ASS".equals(track.getCodecId())) {
                return Type.SSA;
            } else {
                throw new IllegalStateException("Unknown subtitle codec - " + track.getCodecId());
            }
        } catch (Exception e) {
            getLogger().logNewLine("Error getting subtitle stream type: " + e.getMessage());
            return Type.UNKNOWN;
        }
    }

    private SubtitleHeader getHeader() {
        if (type != Type.SSA) {
            return null;
        }

        try {
            MkvTrack track = mkvFile.getTrack(trackNumber);
            // The codec private bytes are decoded as UTF-8 and read as an SSA header. Any error is
            // logged and leaves the header null.
            String header = new String(track.getCodecPrivate(), "utf-8");
            SubtitleHeader res = new SubtitleHeader(new BufferedReader(new StringReader(header)));
            res.readHeader();
            return res;
        } catch (Exception e) {
            getLogger().log("Error parsing SSA codec private: " + e.getMessage());
        }
        return null;
    }

    /**
     * readNextClusterEntries must run before nextCluster, because nextCluster moves
     * nextClusterEntries into entries and then reads the following cluster ahead.
     */
    private void init(double time) throws IOException {
        nextClusterState = mkvFile.getStateForCluster(mkvFile.secondsToFileTime(time), null);
        nextClusterTime = mkvFile.fileTimeToSeconds(mkvFile.getClusterTimestamp(nextClusterState));
        entries = new ArrayList<Entry>();
        readNextClusterEntries();
        nextCluster();
    }

    /**
     * This is false before init, since entries is still null. It becomes true once no cluster is
     * left after the read-ahead one.
     */
    private boolean finished() {
        if (entries != null && nextClusterState == null) {
            return true;
        }
        return false;
    }

    private void checkMinDurationForLastEntry(double currentTime) {
        // check if the last entry has minimum duration of at least 3 seconds
        if (!entries.isEmpty()) {
            Entry e = entries.get(entries.size() - 1);
            // Example: with an entry from 10 to 11 and the next entry starting at 12.5, the end is
            // first raised to 13 and then capped at 12.5.
            if (!e.adjusted && e.end - e.start < 3.0) {
                e.end = e.start + 3.0;
                if (e.end > currentTime) {
                    e.end = currentTime;
                }
                e.adjusted = true;
            }
        }
    }

    private void readNextClusterEntries() throws IOException {
        MkvFile.BlockCallback callback = new MkvFile.BlockCallback() {
            // Only this track's blocks reach the callback (see the track list passed below). A
            // block with no duration gets end equal to start, and the minimum-duration rule later
            // lengthens it.
            public void onBlockData(int trackNumber, long time, Long duration, byte[] data) {
                try {
                    String string = new String(data, "utf-8");
                    double currentTime = mkvFile.fileTimeToSeconds(time);
                    nextClusterEntries.add(new Entry(currentTime, mkvFile.fileTimeToSeconds(time + (duration != null ? duration : 0)), string));
                } catch (UnsupportedEncodingException e) {
                }
            }
        };
        // This list must exist before readClusterBlocks runs, because the callback adds to it.
        nextClusterEntries = new ArrayList<Entry>();
        mkvFile.readClusterBlocks(nextClusterState, callback, Arrays.asList(trackNumber));
    }

    private void nextCluster() throws IOException {
        if (finished()) {
            return;
        }

        List<Entry> oldNextClusterEntries = nextClusterEntries;
        nextClusterEntries = null;
        // This is taken before the read-ahead entries are merged, so it is the end of the last
        // entry already in entries, or 0 when there is none.
        double lastEntryEndTime = entries.isEmpty() ? 0 : entries.get(entries.size() - 1).end;
        // The loop skips clusters that have no entries for this track while they start less than 3
        // seconds after that end. Example: if the last end is 10, empty clusters at 11 and 12 are
        // passed over, and an empty one at 13.5 stops the loop.
        do {
            nextClusterState = mkvFile.nextCluster(nextClusterState);
            if (nextClusterState != null) {
                nextClusterTime = mkvFile.fileTimeToSeconds(mkvFile.getClusterTimestamp(nextClusterState));
                readNextClusterEntries();
            } else {
                nextClusterEntries = null;
            }
        } while (nextClusterState != null &&
                 nextClusterTime - lastEntryEndTime < 3.0 &&
                 (nextClusterEntries == null || nextClusterEntries.isEmpty()));

        for (Entry e : oldNextClusterEntries) {
            // Before each entry is appended, the current last entry is bounded by this entry's
            // start. The list is then re-sorted by start.
            checkMinDurationForLastEntry(e.start);
            entries.add(e);
        }
        Collections.sort(entries);

        if (nextClusterEntries != null && !nextClusterEntries.isEmpty()) {
            // The first block of the new read-ahead cluster bounds the entry that is now last, so
            // it never runs past that block's start.
            checkMinDurationForLastEntry(nextClusterEntries.iterator().next().start);
        }
    }

    /**
     * Synchronized because each call can move the cluster window and change entries. 1e8 stands
     * for "no later change".
     */
    public synchronized Subtitle getSubtitleForTime(double time) {
        if (type == Type.UNKNOWN) {
            return new Subtitle(null, 1e8);
        }
        try {
            if (entries == null) {
                init(time);
            }
            // Clusters are merged until the read-ahead cluster starts after the requested time.
            while (!finished() && nextClusterTime <= time) {
                nextCluster();
            }
            List<Entry> found = new ArrayList<Entry>();
            // next becomes the earliest of: the next cluster time (none once all are read), the next
            // entry start, and the end of any shown entry. Example: entries 1–4, 3–6 and 8–9 at
            // time 3.5 show the first two, and next is 4.
            double next = finished() ? 1e8 : nextClusterTime;
            for (Entry entry : entries) {
                // An entry counts as shown when time lies within it, both ends included.
                if (entry.start <= time && entry.end >= time) {
                    found.add(entry);
                }
            }
            // entries is sorted by start, so the first entry found here is the earliest one still
            // to come.
            for (Entry entry : entries) {
                if (entry.start > time) {
                    next = entry.start;
                    break;
                }
            }
            for (Entry entry : found) {
                if (entry.end < next) {
                    next = entry.end;
                }
            }
            // remove from entries all already processed
            while (!found.isEmpty() && !entries.isEmpty() && entries.iterator().next().end < found.iterator().next().end) {
                // Only the head is dropped, and only while it ends before the first shown entry
                // ends. Example: with 0–2, 1–4 and 3–6 at time 3.5, 0–2 is removed and 1–4 stays.
                entries.remove(0);
            }
            return new Subtitle(getLines(found), next);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while reading clusters gives no text and no later change.
            return new Subtitle(null, 1e8);
        }
    }

    private List<AttributedString> getLines(List<Entry> entries) {
        if (type == Type.SRT) {
            // Plain-text entries are joined with newlines and parsed as one SRT body.
            StringBuilder s = new StringBuilder();
            for (Entry e : entries) {
                if (s.length() > 0) {
                    s.append("\n");
                }
                s.append(e.text);
            }
            return new SrtAttributeParser(s.toString()).getSubtitleLines();
        } else if (type == Type.SSA) {
            List<AttributedString> res = new ArrayList<AttributedString>();
            for (Entry e : entries) {
                // The fixed field list follows the order of SSA/ASS block data in Matroska. The
                // "dialogue:" prefix lets the parser split the text like a dialogue line and pull
                // out its style and text.
                FormatParser parser = new FormatParser("Format: ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text");
                Map<String, String> parsed = parser.parseLine("dialogue:" + e.text, "dialogue", "style", "text");
                String style = parsed.get("style");
                String text = parsed.get("text");
                res.addAll(SubtitleHeader.renderText(header, text, style));
            }
            return res;
        }
        // Reached only for UNKNOWN, which getSubtitleForTime already answers before calling this.
        return null;
    }

    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "MkvSubtitles");
    }

    /**
     * Closes the MkvFile that MkvSubtitleLoader.load left open. A failure is only logged.
     */
    public void close() {
        try {
            mkvFile.close();
        } catch (IOException e) {
            getLogger().logNewLine("Error closing MKV file: " + e.getMessage());
        }
    }
}
