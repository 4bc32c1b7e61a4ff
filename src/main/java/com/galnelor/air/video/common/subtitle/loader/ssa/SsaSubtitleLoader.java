/*
 * Loads SSA/ASS subtitle files into StaticSubtitles. The file is opened with the caller's default
 * encoding. SubtitleHeader first consumes lines up to the events section and collects styles. The
 * loop in read then uses the same reader to turn each Dialogue line into a timed entry rendered
 * with its style. fixSubtitles runs once, after every entry has been added.
 */
package com.galnelor.air.video.common.subtitle.loader.ssa;

import com.galnelor.air.video.common.subtitle.StaticSubtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsaSubtitleLoader extends SubtitleLoader {

    /**
     * The dot is unescaped, so any single character may separate seconds from the fraction.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+):(\\d+):(\\d+).(\\d+)");

    /**
     * Returns seconds. "1:02:03.45" gives 3600 + 120 + 3 + 45/100 = 3723.45, and the fraction is
     * scaled by its own digit count, so ".5" and ".50" are equal. A value that does not match
     * gives 0.
     */
    private double parseTime(String time) {
        Matcher m = TIME_PATTERN.matcher(time);
        if (m.matches()) {
            return Double.valueOf(m.group(1)) * 3600.0 +
                    Double.valueOf(m.group(2)) * 60.0 +
                    Double.valueOf(m.group(3)) +
                    Double.valueOf(m.group(4)) / Math.pow(10, m.group(4).length());
        }
        return 0;
    }

    private void read(BufferedReader reader, StaticSubtitles subtitles) throws IOException {
        // readHeader must run first: it advances the shared reader past the header, so this loop
        // starts at the events.
        SubtitleHeader header = new SubtitleHeader(reader);
        header.readHeader();
        FormatParser parser = null;
        String s;
        while ((s = reader.readLine()) != null) {
            s = s.trim();
            if (s.toLowerCase().startsWith("format:")) {
                // A later Format line replaces the parser, and Dialogue lines that come before any
                // Format line are ignored.
                parser = new FormatParser(s);
                continue;
            }
            if (parser != null && s.toLowerCase().startsWith("dialogue:")) {
                Map<String, String> values = parser.parseLine(s, "dialogue", "start", "end", "style", "text");
                List<AttributedString> lines = header.renderText(values.get("text"), values.get("style"));
                double start = parseTime(values.get("start"));
                double end = parseTime(values.get("end"));
                // Entries with an end at or before their start are dropped, for example
                // "0:00:05.00" to "0:00:05.00".
                if (end - start > 0) {
                    StaticSubtitles.Entry e = new StaticSubtitles.Entry(start, end - start, lines);
                    subtitles.addEntry(e);
                }
            }
        }
    }

    @Override
    public StaticSubtitles load(SubtitleInfo subtitle, SubtitleData data) {
        StaticSubtitles subtitles = new StaticSubtitles();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(subtitle.getPath());
            // The decoding charset comes from the caller's SubtitleData, not from the file.
            InputStreamReader reader = new InputStreamReader(stream, data.getDefaultEncoding());
            read(new BufferedReader(reader), subtitles);
        } catch (IOException e) {
            // Read and open failures are rethrown unchecked, after the finally block has closed
            // the stream.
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

    public String getId() {
        return "ssa";
    }

    public List<SubtitleInfo> getSubtitles(File file, SubtitleData data) {
        return getSubtitles(file, getExtensions());
    }

    /**
     * Extensions passed to the inherited lookup that finds candidate files.
     */
    private String[] getExtensions() {
        return new String[]{"ssa", "ass"};
    }
}
