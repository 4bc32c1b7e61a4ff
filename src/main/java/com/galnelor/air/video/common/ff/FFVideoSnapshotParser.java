/*
 * Runs the program at the configured FFMpeg path to grab one JPEG frame at a seek offset. It reads
 * the image from stdout while parsing stderr lines into duration, bitrate and per-stream
 * descriptions on an FFVideoSnapshot. Two threads drain the two pipes, and each releases a
 * semaphore created with -1 permits, so the caller's timed wait succeeds only once both have
 * finished. On timeout the process is destroyed and the stream list emptied. The instance field p
 * marks a run in progress, and terminate() clears it from another thread so that getSnapshot
 * returns null.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Logger;
import com.galnelor.common.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes command <code>ff -vframes 1 -f mjpeg</code> and parses the output.
 * <p/>
 * <p/>
 * This class may not be reused!
 */
public class FFVideoSnapshotParser {
    private static final String DURATION_PREFIX = "Duration: ";

    /**
     * Only a full-line match counts. Group 1 is the h:m:s.frac time, group 2 the start offset and
     * group 3 everything after "bitrate:", for example "Duration: 00:01:30.50, start: 0.000000,
     * bitrate: 512 kb/s".
     */
    private static final Pattern DURATION_PATTERN =
            Pattern.compile("\\s*Duration:\\s*(\\d+:\\d+:\\d+\\.\\d+)\\s*,\\s*start:\\s*(-?\\d+\\.-?\\d+)\\s*,\\s*bitrate:\\s*(.*)\\s*");

    /**
     * Shared prefix for every stream pattern: group 1 is the file index, group 2 the stream index,
     * group 3 an optional bracketed id such as [0x1011], and group 4 an optional parenthesised
     * language such as (eng). Patterns built on it therefore start their own groups at 5.
     */
    private final static String STREAM_PATTERN_REGEX =
            "\\s*Stream\\s+#(\\d+)\\.(\\d+)(\\[[^\\]]+])?(\\([^\\)]+\\))?:\\s+";

    /**
     * Group 5 is the codec, group 6 the second comma field, groups 7 and 8 the width and height,
     * and group 9 the rest of the line (aspect and rates). Two commas are required before the
     * size, so a single-field drmi line falls through to the next pattern.
     */
    private final static Pattern VIDEO_STREAM_PATTERN =
            Pattern.compile(STREAM_PATTERN_REGEX + "Video:\\s+([^,]+),([^,]+),\\s+(\\d+)\\s*x\\s*(\\d+)(.*)");

    /**
     * Here group 5 is whatever follows "drmi" up to the first comma, and groups 6 and 7 are the
     * width and height.
     */
    private final static Pattern DRM_VIDEO_STREAM_PATTERN =
            Pattern.compile(STREAM_PATTERN_REGEX + "Video:\\s+drmi([^,]+),\\s+(\\d+)\\s*x\\s*(\\d+)(.*)");

    /**
     * Applied to the video tail (group 9), so "[PAR 1:1 DAR 16:9], 50 tbr, ..." matches, while a
     * tail starting ", 25 tbr" does not.
     */
    private final static Pattern ASPECT_PATTERN =
            Pattern.compile("\\s*,?\\s*\\[?PAR (\\d+):(\\d+) DAR (\\d+):(\\d+).*");

    /**
     * Group 6 is the first number after the codec, e.g. "Audio: aac, 44100 Hz" gives 44100.
     */
    private final static Pattern AUDIO_STREAM_PATTERN =
            Pattern.compile(STREAM_PATTERN_REGEX + "Audio:\\s*([^,]+),\\s*(\\d+).*");

    private final static Pattern SUBTITLE_STREAM_PATTERN =
            Pattern.compile(STREAM_PATTERN_REGEX + "Subtitle:.*");

    private final static Pattern OUTPUT_PATTERN =
            Pattern.compile("\\s*Output\\s+#\\d+.*");

    /**
     * Turns a number format failure or a null input into a null result instead of an exception.
     */
    private final static Double parseDouble(String value) {
        try {
            return Double.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    private final static Integer parseInteger(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sums the colon fields from the right with factors 1, 60, 3600: "00:01:30.50" gives 30.5 +
     * 1*60 + 0 = 90.5. A field that does not parse adds nothing, but the factor still advances.
     */
    private static Float parseTime(String time) {
        if (time == null) {
            return null;
        }
        time = time.trim();
        String[] tokens = time.split(":");
        float res = 0;
        float factor = 1;
        for (int i = tokens.length - 1; i >= 0; i--) {
            Double d = parseDouble(tokens[i]);
            if (d != null) {
                res += factor * d;
            }
            factor *= 60f;
        }
        return res;
    }

    /**
     * Keeps only the text before the first whitespace, so "512 kb/s" gives 512, while "N/A" or a
     * decimal gives null.
     */
    private static Integer parseBitrate(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        String[] t = value.split("\\s");
        value = t[0];
        return parseInteger(value);
    }

    /**
     * Sets the duration and bitrate only when the whole string matches DURATION_PATTERN.
     */
    private static boolean readDurationAndBitrate0(FFVideoSnapshot info, String s) {
        Matcher matcher = DURATION_PATTERN.matcher(s);
        if (matcher.matches()) {
            info.setDuration(parseTime(matcher.group(1)));
            info.setBitrate(parseBitrate(matcher.group(3)));
            return true;
        }
        return false;
    }

    /**
     * Because matches() needs the full string, a line carrying other text before "Duration: " gets
     * a second try from that prefix onward.
     */
    private static boolean readDurationAndBitrate(FFVideoSnapshot info, String s) {
        if (s.contains(DURATION_PREFIX)) {
            if (readDurationAndBitrate0(info, s)) {
                return true;
            }

            // sometimes more than one info is in a line
            s = s.substring(s.indexOf(DURATION_PREFIX));

            if (readDurationAndBitrate0(info, s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the whole string is a duration line.
     */
    public static Float parseDuration(String s) {
        Matcher matcher = DURATION_PATTERN.matcher(s);
        if (matcher.matches()) {
            return parseTime(matcher.group(1));
        }
        return null;
    }

    /**
     * The index comes from group 2 (the stream number inside the input), and the language from
     * group 4 with its parentheses stripped. When group 4 is absent, the language is null.
     */
    private static void setStreamProperties(FFVideoSnapshot.Stream res, Matcher m) {
        res.setIndex(parseInteger(m.group(2)));
        String s = m.group(4);
        s = parseLanguage(s);
        res.setLanguage(s);
    }

    /**
     * Drops the first and last characters, so "(eng)" becomes "eng". Strings shorter than 3
     * characters are returned unchanged.
     */
    private static String parseLanguage(String s) {
        if (s != null && s.length() >= 3) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Without a PAR/DAR block in the tail, a 1:1 pixel ratio and the original width and height are
     * passed as the display ratio.
     */
    private static void setAspectWidthHeight(FFVideoSnapshot.VideoStream res, String desc) {
        Matcher matcher = ASPECT_PATTERN.matcher(desc);
        if (matcher.matches()) {
            res.computeWidthHeight(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)),
                    Integer.valueOf(matcher.group(3)), Integer.valueOf(matcher.group(4)));
        } else {
            res.computeWidthHeight(1, 1, res.getOriginalWidth(), res.getOriginalHeight());
        }
    }

    /**
     * Expects exactly two comma fields, e.g. "100 tbn, 100 tbc"; any other count gives null. The
     * second field's number is tried first, then the first field's number if it is 10 or less.
     * Above 10 and below 40 it is used as is; from 40 to below 80 it is halved.
     */
    private static Double parseInputFramerate(String s) {
        // Example "100 tbn, 100 tbc": the second field, 100, is above 10 but outside both ranges.
        // The first field, 100, lies in 45 to below 140, so 50 is returned.
        try {
            String[] t = s.trim().split(",");
            if (t.length != 2) {
                return null;
            }
            String s1 = t[1].trim();
            String[] x = s1.split(" ");
            String tbr = x[0];
            // A second field ending in "k" (e.g. "90k") skips straight to the first-field check
            // below.
            if (!tbr.endsWith("k")) { // for RV
                // try TBR
                double res = Double.valueOf(tbr);
                // for AVC, tbr is 2x the framerate
                if (res <= 10) {
                    s1 = t[0].trim();
                    x = s1.split(" ");
                    String tbn = x[0];
                    res = Double.valueOf(tbn);
                    // Setting 0 puts res outside both ranges, so control drops to the first-field
                    // fallback.
                    if (res <= 10) {
                        res = 0;
                    }
                }
                if (res > 10 && res < 40) {
                    return res;
                } else if (res >= 40 && res < 80) {
                    return res / 2;
                }
            }

            // Fallback with wider ranges: above 10 and below 45 is used as is, and 45 to below 140
            // is halved. Anything else, or a value ending in "k", gives null.
            s1 = t[0].trim();
            x = s1.split(" ");
            String tbc = x[0];
            if(tbc.endsWith("k")) {
                return null;
            }
            double res = Double.valueOf(tbc);
            if (res > 10 && res < 45) {
                return res;
            }
            if (res >= 45 && res < 140) {
                return res / 2;
            }

        } catch (Exception e) {
            // Any unparsable number or missing token ends here with a log entry and a null result.
            getLogger().log("Error parsing input framerate '" + s + "'");
        }
        return null;
    }

    /**
     * Only lines whose lowercased text ends in "tbc" or "tbc (default)" are parsed. Any other line
     * just logs that the framerate could not be read, and the stream's rate is not set.
     */
    private static void setFrameRate(FFVideoSnapshot.VideoStream res, String s) {
        s = s.trim().toLowerCase();
        // Stream #0.1(tur): Video: mpeg2video, yuv420p, 720x576, 25 tb(r), 25 tb(n), 25 tb(c)
        // Stream #0.0(eng): Video: mjpeg, yuvj422p, 518x368, 12 tb(r), 12 tb(n), 12 tb(c)
        //  Stream #0.0: Video: h264, yuv420p, 1280x720 [PAR 1:1 DAR 16:9], 50 tbr, 100 tbn, 100 tbc
        // Stream #0.0: Video: msvideo1, rgb24, 320x240, 29.97 tb(r), 29.97 tb(c)
        //  Stream #0.0[0x1011]: Video: h264, yuv420p, 1280x720 [PAR 1:1 DAR 16:9], 59.94 tbr, 90k tbn, 119.88 tbc
        if (s.endsWith("tbc") || s.endsWith("tbc (default)")) {
            // get the last part
            int i = s.lastIndexOf("tbn");
            // With no "tbn", lastIndexOf(",", 0) is normally -1, so the whole line is passed on.
            // That has more than two comma fields, so parseInputFramerate returns null.
            if (i == -1) {
                i = 0;
            }
            // Cuts from the comma before the "tbn" field, leaving "N tbn, M tbc" for
            // parseInputFramerate.
            i = s.lastIndexOf(",", i);
            s = s.substring(i + 1).trim();
            Double fr = parseInputFramerate(s);
            if (fr != null) {
                // The comparison is exact, so only a parsed 23.98 is rewritten to 23.976.
                if (fr == 23.98) {
                    fr = 23.976;
                }
                // rv40 streams with a parsed rate below 20 are given 23 instead.
                if ("rv40".equals(res.getCodec()) && fr < 20) {
                    fr = 23D;
                }

                getLogger().logNewLine("  Target Framerate: " + fr);
                res.setFrameRate(fr);
                return;
            }
        }
        getLogger().logNewLine("  Couldn't parse framerate");
    }

    /**
     * Patterns are tried in order: plain video, DRM video, audio, subtitle. Any exception (e.g.
     * from Integer.valueOf in the aspect step) is swallowed, and the line is then treated like any
     * non-stream line, giving null.
     */
    private static FFVideoSnapshot.Stream readStream(String s) {
        try {

            Matcher matcher = VIDEO_STREAM_PATTERN.matcher(s);
            if (matcher.matches()) {
                FFVideoSnapshot.VideoStream res = new FFVideoSnapshot.VideoStream();
                res.setCodec(matcher.group(5));
                res.setOriginalWidth(parseInteger(matcher.group(7)));
                res.setOriginalHeight(parseInteger(matcher.group(8)));
                setAspectWidthHeight(res, matcher.group(9));
                setStreamProperties(res, matcher);
                setFrameRate(res, s);
                return res;
            }

            // DRM protected
            matcher = DRM_VIDEO_STREAM_PATTERN.matcher(s);
            if (matcher.matches()) {
                FFVideoSnapshot.VideoStream res = new FFVideoSnapshot.VideoStream();
                res.setCodec("drmi");
                res.setOriginalWidth(parseInteger(matcher.group(6)));
                res.setOriginalHeight(parseInteger(matcher.group(7)));
                // The empty tail never matches ASPECT_PATTERN, which forces the 1:1 fallback on
                // the original size.
                setAspectWidthHeight(res, "");
                setStreamProperties(res, matcher);
                setFrameRate(res, s);
                return res;
            }

            matcher = AUDIO_STREAM_PATTERN.matcher(s);
            if (matcher.matches()) {
                FFVideoSnapshot.AudioStream res = new FFVideoSnapshot.AudioStream();
                setStreamProperties(res, matcher);
                res.setCodec(matcher.group(5));
                res.setRate(parseInteger(matcher.group(6)));
                return res;
            }

            matcher = SUBTITLE_STREAM_PATTERN.matcher(s);
            if (matcher.matches()) {
                FFVideoSnapshot.SubtitleStream res = new FFVideoSnapshot.SubtitleStream();
                setStreamProperties(res, matcher);
                return res;
            }

        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * A line like "Output #0, ..." marks the end of the input description on stderr.
     */
    private static boolean isOutputSection(String s) {
        Matcher matcher = OUTPUT_PATTERN.matcher(s);
        return matcher.matches();
    }

    /**
     * Delegates to the FileNameEscape held by the Registry.
     */
    public static String escape(String s) {
        return Registry.get().getFileNameEscape().escapeFileName(s);
    }

    /**
     * Timeout in seconds for normal runs. It is static, so the setter changes it for every later
     * run in the process.
     */
    private static long thumbnailGenerationTimeout = 60;

    public static void setThumbnailGenerationTimeout(long t) {
        thumbnailGenerationTimeout = t;
    }

    /**
     * Timeout in seconds used instead when cannotRefuse is true.
     */
    private static long extendedThumbnailGenerationTimeout = 240;



    /**
     * Uses a fresh one-off instance, which the caller cannot reach to call terminate().
     */
    public static FFVideoSnapshot getSnapshot(String file, float seek, FFVideoFrameProperties frameProperties) {
        FFVideoSnapshotParser p = new FFVideoSnapshotParser();
        return p.getSnapshot(file, seek, frameProperties, false);
    }

    /**
     * Non-null from process start until getSnapshot returns. A non-null value at entry makes
     * getSnapshot throw.
     */
    private Process p = null;

    /**
     * Does nothing when no process is running.
     */
    public void terminate() {
        if (p != null) {
            Process p1 = p;
            // clear the field before destroying, so getSnapshot returns null for a terminated process
            p = null;
            p1.destroy();
        }
    }

    /**
     * Set once the process has launched, and never reset.
     */
    private boolean started = false;

    /**
     * Read and written only while holding info's monitor, so the stderr thread and the timeout
     * path see a consistent value.
     */
    private boolean timedOut = false;

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns null when the file does not exist, or when the run was terminated or interrupted. A
     * failure to launch the process becomes a RuntimeException.
     */
    public FFVideoSnapshot getSnapshot(String file, float seek, FFVideoFrameProperties frameProperties,
            boolean cannotRefuse) {
        if (p != null) {
            throw new IllegalStateException("Instances of FFVideoSnapshotParser can not be reused");
        }

        File f = new File(file);
        if (!f.exists()) {
            return null;
        }

        final FFVideoSnapshot info = new FFVideoSnapshot();
        info.setFileSize(f.length());

        // With -ss placed before -i, ffmpeg seeks in the input. "-vframes 1 -f mjpeg -" then
        // writes a single JPEG frame to stdout.
        List<String> commands = FFArgumentUtil.buildArguments(Registry.get().getConverterSettings().getFFMpegPath(),
                "-ss", String.valueOf(seek),
                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPre(frameProperties, false),
                "-i", escape(file),
                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPost(frameProperties, null, null),
                "-vframes", "1",
                "-f", "mjpeg", "-"
        );

        getLogger().logArgumentListNewLine(commands);
        com.galnelor.process.ProcessBuilder pb = new com.galnelor.process.ProcessBuilder(commands);

        getLogger().newPage();

        try {
            p = pb.start();
            started = true;
            final InputStream input = p.getInputStream(); // this has the thumbnail
            final InputStream error = p.getErrorStream(); // this has the stream info
            final LineNumberReader reader = new LineNumberReader(
                    new InputStreamReader(error, "utf-8"));
            // Starting at -1, the two releases take the count to 0 and then 1. tryAcquire needs
            // one permit, so it returns true only after both reader threads have finished.
            final Semaphore semaphore = new Semaphore(-1);
            Runnable stdErrRunnable = new Runnable() {
                public void run() {

                    try {
                        String s;
                        boolean done = false;
                        // Stream lines are parsed only until the Output section starts. After
                        // that, lines are still read and thrown away so the pipe keeps draining.
                        while ((s = reader.readLine()) != null) {
                            getLogger().logNewLine(s);
                            if (done) {
                                // if we can't consume the stream, the ff may hang
                                // continue running and discard all output
                                break;
                            } else {
                                if (isOutputSection(s)) {
                                    done = true;
                                } else if (!readDurationAndBitrate(info, s)) {
                                    FFVideoSnapshot.Stream stream = readStream(s);
                                    // Holding info's lock keeps a stream from being added after
                                    // the timeout path has cleared the list.
                                    synchronized (info) {
                                        if (stream != null && !timedOut) {
                                            info.getStreams().add(stream);
                                        }
                                    }
                                    // Once the snapshot reports protection, the process is killed.
                                    // Reading then continues until stderr closes.
                                    if (info.isProtected()) {
                                        p.destroy();
                                    }
                                }
                            }
                        }

                        // here reading output until the end of the stream
                        while ((s = reader.readLine()) != null) {
                            // discard output
                        }
                    } catch (IOException e) {
                        getLogger().logNewLine("Error: " + e.getLocalizedMessage());
                    } finally {
                        // Released even on an IOException, so the waiting thread is not held to
                        // the full timeout.
                        semaphore.release();
                    }
                }
            };

            // The whole stdout output is buffered in memory and handed over only after end of
            // stream. An empty array results if the process wrote nothing.
            Runnable stdOutRunnable = new Runnable() {
                public void run() {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    try {
                        while ((read = input.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        byte[] thumbnail = out.toByteArray();
                        info.setSnapshotImageResizeAspect(thumbnail);
                    } catch (IOException e) {
                        getLogger().logNewLine("Error: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    } finally {
                        semaphore.release();
                    }
                }
            };

            new Thread(stdErrRunnable).start();
            new Thread(stdOutRunnable).start();

            try {
                long timeout = cannotRefuse ? extendedThumbnailGenerationTimeout : thumbnailGenerationTimeout;
                if (!semaphore.tryAcquire(timeout, TimeUnit.SECONDS)) {
                    // p is null here if terminate() already ran, in which case there is nothing to
                    // destroy.
                    if (p != null) {
                        getLogger().logNewLine("Threads haven't finished in time (" + timeout + "s). Destroying.");
                        p.destroy();
                        // On timeout the process is killed but info is still returned, since p
                        // stays set. The emptied stream list is the only sign to the caller that
                        // parsing did not finish; the reader adds no stream after it.
                        synchronized (info) {
                            timedOut = true;
                            info.getStreams().clear();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and terminate() nulls p, so the method returns
                // null.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                terminate();
            }
        } catch (IOException e) {
            // Covers a failure to start the process or to create the UTF-8 reader.
            throw new RuntimeException(e);
        }
        // p is null here only if terminate() ran meanwhile or the wait was interrupted; the caller
        // then gets null instead of partial info.
        if (p != null) {
            p = null;
            return info;
        }
        return null;
    }

    /**
     * True while a run is in progress, including one whose reader threads are still working.
     */
    boolean isActive() {
        if (p != null) {
            return true;
        }
        return false;
    }

    /**
     * All output from this class goes to the thumbnail logger.
     */
    private static Logger getLogger() {
        return ImageUtil.getThumbnailLogger();
    }

    /**
     * For this sample line, parseInputFramerate gets "90k tbn, 119.88 tbc". 119.88 is outside both
     * ranges and 90k ends in "k", so it returns null. setFrameRate is then never called on the
     * stream, and the log reports the failure.
     */
    public static void main(String[] args) {
        String s = " Stream #0.0[0x1011]: Video: h264, yuv420p, 1280x720 [PAR 1:1 DAR 16:9], 59.94 tbr, 90k tbn, 119.88 tbc ";
        FFVideoSnapshot.VideoStream stream = new FFVideoSnapshot.VideoStream();
        setFrameRate(stream, s);
        System.out.println(stream.getFrameRate());
    }
}
