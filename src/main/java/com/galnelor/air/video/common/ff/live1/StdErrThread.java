/*
 * Reads the converter's standard error, logs it with noisy lines dropped and only every tenth
 * progress line kept, and parses progress lines. When the reported time has advanced more than the
 * minimal segment duration since the last cut, it calls onCreateSegment with that span and the
 * current time. At end of stream it calls onCreateSegment(-1, -1) and then onDone.
 */
package com.galnelor.air.video.common.ff.live1;

import com.galnelor.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thread that reads ffmpegs output and splits the MPEG-TS stream according to ffmpegs output.
 */
abstract class StdErrThread implements Runnable {

    private final InputStream stream;

    public StdErrThread(InputStream stream) {
        this.stream = stream;
    }

    /**
     * One parsed progress line; parse returns null for any line that does not match the whole
     * pattern.
     */
    protected static final class ConversionEntry {

        private final int frame;
        private final int fps;
        private final double q;
        private final int size;
        private final double time;
        private final double bitrate;
        private static final String pattern =
                  "frame=\\s*(\\d+)\\s*" // frame
                + "fps=\\s*(\\d+)\\s*" // fps
                + "q=\\s*(\\d+\\.\\d+)\\s*" // q
                + "size=\\s*(\\d+)kB\\s*" // size
                + "time=\\s*(\\d+\\.\\d+)\\s*" // time
                + "bitrate=\\s*(\\d+\\.\\d+)kbits/s.*"; // bitrate

        private ConversionEntry(int frame, int fps, double q, int size, double time, double bitrate) {
            this.frame = frame;
            this.fps = fps;
            this.q = q;
            this.size = size;
            this.time = time;
            this.bitrate = bitrate;
        }

        public int getFrame() {
            return frame;
        }

        public int getFps() {
            return fps;
        }

        public double getQ() {
            return q;
        }

        public int getSize() {
            return size;
        }

        public double getTime() {
            return time;
        }

        public double getBitrate() {
            return bitrate;
        }

        private static final Pattern compiledPattern = Pattern.compile(pattern);

        /**
         * Example: "frame=  120 fps= 30 q=28.0 size=  512kB time=4.00 bitrate=1048.6kbits/s" gives
         * frame 120, fps 30 and time 4.0.
         */
        public static ConversionEntry parse(String s) {
            Matcher matcher = compiledPattern.matcher(s);
            if (matcher.matches()) {
                int frame = Integer.valueOf(matcher.group(1));
                int fps = Integer.valueOf(matcher.group(2));
                double q = Double.valueOf(matcher.group(3));
                int size = Integer.valueOf(matcher.group(4));
                double time = Double.valueOf(matcher.group(5));
                double bitrate = Double.valueOf(matcher.group(6));
                return new ConversionEntry(frame, fps, q, size, time, bitrate);
            }

            return null;
        }
    }

    /**
     * Default span in seconds. FFLivePlayback changes it from inside onCreateSegment, on this same
     * thread.
     */
    private double minimalSegmentDuration = 2.0;

    public void setMinimalDuration(double minimalDuration) {
        this.minimalSegmentDuration = minimalDuration;
    }

    protected abstract void onCreateSegment(double segmentDuration, double totalTime);

    /**
     * Time of the last cut; each new span is measured from here.
     */
    private double lastSegmentTime = 0;

    protected void onDone() {}

    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            String line;
            int frameCounter = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("frame=")) {
                    // Counts only "frame=" lines, so the first, eleventh, twenty-first and so on
                    // are logged.
                    if (frameCounter % 10 == 0)
                        getLogger().logNewLine(line);
                    frameCounter++;
                } else if (line.contains("VBV underflow") || line.contains("dts < pcr") || line.contains("Last message repeated")) {
                    // noisy messages are not logged
                } else {
                    getLogger().logNewLine(line);
                }

                ConversionEntry entry = ConversionEntry.parse(line);
                if (entry != null) {
                    // now is the time to read the segment

                    double time = entry.getTime();
                    // An entry whose time equals this exact value never produces a segment.
                    if (time != 10000000000.0) {
                        double duration = time - lastSegmentTime;
                        // Strictly greater. Example with minimum 2.0 and last cut 0: times 1.5 and
                        // 2.0 give nothing, and 2.4 gives a segment (2.4, 2.4) and moves the last
                        // cut to 2.4.
                        if (duration > minimalSegmentDuration) {
                            lastSegmentTime = time;
                            onCreateSegment(duration, time);
                        }
                    }
                }
            }
            // Negative values signal end of stream to the callback, which then takes the remaining
            // data and finishes the manager.
            onCreateSegment(-1.0, -1.0);
            onDone();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            // In this ignored case the final onCreateSegment and onDone calls are skipped.
            if(!e.getMessage().toLowerCase().contains("stream closed") && !e.getMessage().toLowerCase().contains("bad file descriptor"))
                throw new RuntimeException(e);
        }
    }

    private static Logger getLogger() {
        return FFLivePlayback.getLogger();
    }
}
