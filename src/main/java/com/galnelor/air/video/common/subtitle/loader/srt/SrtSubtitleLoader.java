/*
 * Loads an SRT file into StaticSubtitles. The file is decoded with the caller's default encoding
 * and scanned cue by cue, each cue being a counter line, a timing line and text lines up to a
 * blank line. Cue text goes through SrtAttributeParser to become styled lines, cues without a
 * positive duration are dropped, and fixSubtitles runs on the result. getSubtitles finds candidate
 * files by the srt extension.
 */
package com.galnelor.air.video.common.subtitle.loader.srt;

import com.galnelor.air.video.common.subtitle.StaticSubtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtSubtitleLoader extends SubtitleLoader {
    /**
     * The line is trimmed, a byte order mark dropped, and must consist only of digits.
     * Character.isDigit also accepts non-ASCII digits.
     */
    private boolean isNumber(String s) {
        s = s.replace("\uFEFF", "").trim();
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Matches start and end as h:m:s with a '.' or ',' before the fraction; anything after the end
     * time is ignored.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile(""
            + "(\\d+):(\\d+):(\\d+)[\\.,](\\d+)\\s*-->\\s*"
            + "(\\d+):(\\d+):(\\d+)[\\.,](\\d+).*");

    private StaticSubtitles.Entry readEntry(BufferedReader reader) throws IOException {
        // skip forward to find the number
        String line;
        // Lines that are not counters, including stray text, are skipped.
        while ((line = reader.readLine()) != null) {
            if (isNumber(line)) {
                line = reader.readLine();
                if (line == null) break;
                Matcher m = TIME_PATTERN.matcher(line);
                // The non-matching line is already consumed, so the search for a counter resumes
                // after it.
                if (!m.matches()) continue;
                double start;
                double end;
                try {
                    // The fraction is scaled by its own digit count: 00:01:02,500 gives 60 + 2 +
                    // 500/1000 = 62.5 seconds, and a fraction written as ,5 gives the same half
                    // second.
                    start = Double.valueOf(m.group(1)) * 3600
                            + Double.valueOf(m.group(2)) * 60
                            + Double.valueOf(m.group(3))
                            + Double.valueOf(m.group(4)) / Math.pow(10, m.group(4).length());

                    end = Double.valueOf(m.group(5)) * 3600
                            + Double.valueOf(m.group(6)) * 60
                            + Double.valueOf(m.group(7))
                            + Double.valueOf(m.group(8)) / Math.pow(10, m.group(8).length());
                } catch (NumberFormatException e) {
                    continue;
                }

                // read the lines until whitespace
                StringBuilder builder = new StringBuilder();
                // Text lines are trimmed and joined with newlines until a blank line or end of
                // input, so a final cue with no trailing blank line is still returned.
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() == 0) {
                        break;
                    }
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(line.trim());
                }
                return new StaticSubtitles.Entry(start, end - start,
                        new SrtAttributeParser(builder.toString()).getSubtitleLines());
            }
        }
        return null;
    }

    private void read(BufferedReader reader, StaticSubtitles subtitles) throws IOException {
        StaticSubtitles.Entry e;
        while ((e = readEntry(reader)) != null) {
            // Drops cues whose end is not after their start.
            if (e.getDuration() > 0) {
                subtitles.addEntry(e);
            }
        }
    }

    @Override
    public StaticSubtitles load(SubtitleLoader.SubtitleInfo subtitle, SubtitleLoader.SubtitleData data) {
        StaticSubtitles subtitles = new StaticSubtitles();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(subtitle.getPath());

            InputStreamReader reader = new InputStreamReader(stream, data.getDefaultEncoding());
            read(new BufferedReader(reader), subtitles);
        } catch (IOException e) {
            // Read failures are rethrown unchecked; the stream is still closed in the finally
            // block.
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        subtitles.fixSubtitles();
        return subtitles;
    }

    @Override
    public List<SubtitleLoader.SubtitleInfo> getSubtitles(File file, SubtitleLoader.SubtitleData data) {
        // Delegates to the inherited lookup with the extension list below.
        return getSubtitles(file, getExtensions());
    }

    @Override
    public String getId() {
        return "srt";
    }

    private String[] getExtensions() {
        return new String[]{
                "srt"
        };
    }
}
