/*
 * Loads frame-based subtitle files where each line reads "{startFrame}{endFrame}text". Frame
 * numbers become seconds by dividing by the caller's framerate. The text has "|" turned into line
 * breaks and "{y:i}", "{y:u}" and "{y:b}" turned into tags that SrtAttributeParser styles. Reading
 * stops at the first line that does not match or fails to parse, since readEntry then returns null
 * and ends the loop in read. fixSubtitles runs once all entries are added.
 */
package com.galnelor.air.video.common.subtitle.loader.sub;

import com.galnelor.air.video.common.subtitle.StaticSubtitles;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.srt.SrtAttributeParser;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.AttributedString;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubSubtitleLoader extends SubtitleLoader {

    private void read(BufferedReader reader, StaticSubtitles subtitles, SubtitleData data) throws IOException {
        StaticSubtitles.Entry e;
        // A null from readEntry covers end of input, a non-matching line and a parse error alike,
        // so lines after any of these are not read.
        while ((e = readEntry(reader, data)) != null) {
            subtitles.addEntry(e);
        }

    }

    /**
     * Captures the two frame numbers and the rest of the line; whitespace is allowed between and
     * after the braces.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("\\{(\\d+)\\}\\s*\\{(\\d+)\\}\\s*(.*)");

    private List<AttributedString> getLines(String text) {
        text = text.trim();
        text = text.replace('|', '\n');
        // Only these lower-case codes are mapped. Each occurrence becomes an opening tag, and no
        // closing tag is added.
        text = text.replace("{y:i}", "<i>");
        text = text.replace("{y:u}", "<u>");
        text = text.replace("{y:b}", "<b>");
        return new SrtAttributeParser(text).getSubtitleLines();
    }
    
    private StaticSubtitles.Entry readEntry(BufferedReader reader, SubtitleData data) throws IOException {
        String line = reader.readLine();
        if (line != null) {
            // Removes U+FEFF byte order marks anywhere in the line, so a file starting with one
            // still matches.
            Matcher matcher = LINE_PATTERN.matcher(line.replace("\uFEFF", ""));
            if (matcher.matches()) {
                try {
                    Integer startFrame = Integer.valueOf(matcher.group(1));
                    Integer endFrame = Integer.valueOf(matcher.group(2));
                    String text = matcher.group(3);
                    // At 25 fps, frames 250 and 300 give a start of 10.0 s and a duration of 2.0
                    // s.
                    double start = startFrame.doubleValue() / data.getFramerate();
                    double end = endFrame.doubleValue() / data.getFramerate();
                    double duration = end - start;
                    // An end at or before the start still yields an entry, shown for 0.1 s.
                    if (duration <= 0) {
                        duration = 0.1;
                    }
                    return new StaticSubtitles.Entry(start, duration, getLines(text));
                } catch (Exception e) {
                    getLogger().logNewLine("Error parsing subtitle line: " + line);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public StaticSubtitles load(SubtitleInfo subtitle, SubtitleData data) {
        StaticSubtitles subtitles = new StaticSubtitles();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(subtitle.getPath());
            InputStreamReader reader = new InputStreamReader(stream, data.getDefaultEncoding());
            read(new BufferedReader(reader), subtitles, data);
        } catch (IOException e) {
            // Open and read failures are rethrown unchecked, after the finally block has closed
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
        return "sub";
    }

    public List<SubtitleInfo> getSubtitles(File file, SubtitleData data) {
        return getSubtitles(file, getExtensions());
    }

    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("subtitles", "SubSubtitleLoader");
    }

    private String[] getExtensions() {
        return new String[]{"sub"};
    }
}
