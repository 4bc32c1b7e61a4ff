/*
 * Runs one external converter process for an input and output path and reports its progress to the
 * surrounding conversion framework. start() builds the argument list, launches the process and
 * starts two daemon threads. One drains standard output and marks the conversion finished when
 * that stream ends. The other reads standard error line by line, derives percent done, ETA and
 * target frame rate from it, and logs the rest. pause and resume only shift the timing baseline
 * and hold the error reader. stop signals the process, or finishes at once if none was started;
 * subtitle state is opened at start and closed on finish under the random id.
 */
package com.galnelor.air.video.common.ff.conversion;

import com.galnelor.air.video.common.conversion.Conversion;
import com.galnelor.air.video.common.conversion.ConversionException;
import com.galnelor.air.video.common.conversion.ConversionInfo;
import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A video conversion that uses FFMPEG.
 */
public class FFVideoConversion extends Conversion {

    private static final long serialVersionUID = 1L;

    /**
     * Random UUID made per instance; passed to argument building and used as the key for subtitle
     * state begin and end.
     */
    private final String id;
    private final String inputPath;
    private final String outputPath;
    private final FFConversionRequest conversionRequest;

    /**
     * Wall-clock start in milliseconds; resume moves it forward by the paused span so the ETA
     * counts only running time.
     */
    private transient long startTime;
    private transient long pauseTime;
    /**
     * Fraction rather than percent, set by the stderr reader as elapsed media time over total;
     * stays 0 until a progress line arrives after the duration is known.
     */
    private transient float percentDone;

    /**
     * Estimated seconds left; null until the first progress line is matched while the duration is
     * known.
     */
    private transient Integer eta;

    /**
     * Written by caller threads and polled by the stderr reader's wait loop, hence volatile.
     */
    private transient volatile boolean paused;

    /**
     * Set by stop when keep is false; conversionDone then deletes the output file.
     */
    private transient boolean deleteAfterDone;

    private transient Process converterProcess;

    /**
     * Not transient, so it is serialized with the object, unlike the runtime fields above.
     */
    private ConversionInfo.State state;

    private transient ConversionDoneCallback conversionDoneCallback;

    /**
     * Taken from the quality settings; when that gives null, the stderr reader fills it from the
     * converter's output stream description.
     */
    private Double framerate;

    public FFVideoConversion(String inputPath, String outputPath, FFConversionRequest conversionRequest) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.conversionRequest = conversionRequest;

        this.state = ConversionInfo.State.PENDING;

        this.framerate = conversionRequest.getQualitySettings().getFrameRate(conversionRequest);

        this.id = UUID.randomUUID().toString();
    }

    @Override
    public void setConversionDoneCallback(ConversionDoneCallback callback) {
        this.conversionDoneCallback = callback;
    }

    /**
     * Reached from the stdout drainer when the process output ends, or directly from stop when no
     * process exists. Subtitle state is released and the file deleted before state becomes
     * FINISHED, so the callback sees both done.
     */
    private void conversionDone() {
        Registry.get().getSubtitleStateManager().conversionEnd(id);
        if (deleteAfterDone) {
            new File(getOutputPath()).delete();
        }
        state = ConversionInfo.State.FINISHED;
        if (conversionDoneCallback != null)
            conversionDoneCallback.onConversionDone();
    }

    @Override
    public String getInputPath() {
        return inputPath;
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void start() {
        state = ConversionInfo.State.STARTED;
        Registry.get().getSubtitleStateManager().conversionBegin(id, inputPath, conversionRequest.getSubtitle());
        getLogger().newPage();
        // Recorded before the process is launched, so the ETA includes process startup.
        startTime = System.currentTimeMillis();
        List<String> commands = FFArgumentUtil.buildConversionArguments(inputPath, outputPath, conversionRequest, id);
        getLogger().logNewLine("Begin Video Conversion");
        getLogger().logArgumentListNewLine(commands);
        try {
            converterProcess = new com.galnelor.process.ProcessBuilder(commands).start();
            // Both pipes are read continuously so the process does not block on a full pipe;
            // standard output content is discarded.
            Runnable stdOutRunnable = new DummyStdOutRunnable(converterProcess.getInputStream());

            Thread stdOutThread = new Thread(stdOutRunnable, "Conversion stdout");
            stdOutThread.setDaemon(true);
            stdOutThread.start();

            Thread stdErrThread = new Thread(new StdErrRunnable(converterProcess.getErrorStream()));
            stdErrThread.setDaemon(true);
            stdErrThread.start();
        } catch (IOException e) {
            throw new ConversionException(e.getMessage());
        }
    }

    @Override
    public void pause() {
        // The process itself is not signalled; the stderr reader stops taking lines while the flag
        // is set.
        if (!paused) {
            paused = true;
            pauseTime = System.currentTimeMillis();
        }
    }

    @Override
    public void resume() {
        if (paused) {
            paused = false;
            // Example: started at 1000, paused at 5000, resumed at 8000 gives startTime 4000, so
            // at 9000 the elapsed time is 5000, not 8000.
            startTime += System.currentTimeMillis() - pauseTime;
        }
    }

    @Override
    public void kill() {
        // Does not set deleteAfterDone; completion still comes through the stdout drainer when the
        // stream ends.
        if (converterProcess != null) {
            converterProcess.destroy();
        }
    }

    private boolean isUnixProcess(Process process) {
        return process.getClass().getSimpleName().equals("UNIXProcess");
    }

    /**
     * Reads the private pid field by reflection and runs /bin/kill, adding -9 when force is true.
     * Any failure is printed and not thrown.
     */
    private void terminateUnix(Process process, boolean force) {
        try {
            Class processClass = process.getClass();
            Field pidField = processClass.getDeclaredField("pid");
            pidField.setAccessible(true);
            Integer pid = (Integer) pidField.get(process);

            if (!force) {
                Runtime.getRuntime().exec(new String[]{"/bin/kill", pid + ""});
            } else {
                Runtime.getRuntime().exec(new String[]{"/bin/kill", "-9", pid + ""});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop(boolean keep) {
        // Cleared first so the stderr reader leaves its wait loop and keeps consuming output while
        // the process ends.
        paused = false;
        if (converterProcess != null) {
            try {
                // keep false means a forced kill and deletion of the output file once the
                // conversion is done.
                deleteAfterDone = !keep;

                getLogger().logNewLine("Stopping conversion...");

                if (isUnixProcess(converterProcess)) {
                    terminateUnix(converterProcess, deleteAfterDone);
                } else {
                    // Elsewhere the process is not signalled; closing the error stream ends the
                    // stderr reader.
                    converterProcess.getErrorStream().close();
                }

                getLogger().logNewLine("FFVC#stop(" + keep + ")");
            } catch (Exception e) {
                getLogger().logNewLine(e.getMessage());
            }
        } else {
            // With no process, finishes immediately, which also runs the done callback.
            conversionDone();
        }
    }


    @Override
    public float getPercentDone() {
        return percentDone;
    }

    @Override
    public Integer getEta() {
        return eta;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public ConversionInfo.State getState() {
        return state;
    }

    private class DummyStdOutRunnable implements Runnable {

        private final InputStream inputStream;

        public DummyStdOutRunnable(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public void run() {
            final byte[] buf = new byte[4096];
            OutputStream stream = null;
            try {
                // The finally block runs conversionDone whether the stream ended normally or a
                // read failed.
                while (inputStream.read(buf) != -1) {
                }
            } catch (IOException e) {
                getLogger().logNewLine(e.getMessage());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        /* do nothing */
                    }
                }
                conversionDone();
            }
        }

    }

    private class StdErrRunnable implements Runnable {

        private final BufferedReader reader;
        /**
         * Taken from the first line the snapshot parser accepts; while null, no progress or ETA is
         * computed.
         */
        private Float duration;

        private final Pattern PATTERN = Pattern.compile("frame= *(\\d+) *fps= *(\\d)+ *q=(\\d+\\.\\d+) size= *(\\d+)kB *time *= *(\\d+\\.\\d+) *bitrate *= *(\\d+\\.\\d+)kbits/s.*");

        public StdErrRunnable(InputStream inputStream) {
            try {
                this.reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new ConversionException(e.getMessage());
            }
        }


        public void run() {
            String line;
            // Becomes true at the first line starting with "output", so only stream lines in the
            // output section can set the frame rate.
            boolean output = false;
            try {
                while ((line = reader.readLine()) != null) {
                    try {
                        // Waits in 100 ms steps while paused; an interrupt ends the wait early.
                        while (isPaused()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                        // Lines beginning with "IGNORE" are neither parsed nor logged.
                        if (!line.startsWith("IGNORE")) {
                            if (duration == null) {
                                duration = FFVideoSnapshotParser.parseDuration(line);
                            }

                            String trimmed = line.trim().toLowerCase();

                            Matcher matcher = PATTERN.matcher(line);
                            if (matcher.matches()) {
                                float time = Float.valueOf(matcher.group(5));
                                if (duration != null) {
                                    // The offset is subtracted because conversion starts there.
                                    // Example: duration 120, offset 20, time 50 gives percentDone
                                    // 0.5; after 30000 ms, remaining = 2 × 30000 − 30000 = 30000,
                                    // so eta is 30.
                                    float total = duration - conversionRequest.getOffset();
                                    percentDone = time / total;
                                    long took = System.currentTimeMillis() - startTime;
                                    float remaining = (1 / percentDone * took) - took;
                                    eta = Math.round(remaining / 1000);
                                }
                                // Progress lines skip the logging below.
                                continue;
                            } else if (trimmed.startsWith("output")) {
                                output = true;
                            } else if (output && trimmed.startsWith("stream") && framerate == null && trimmed.endsWith("tbc")) {
                                // Takes the text after the last comma and keeps its first word, so
                                // a line ending ", 50 tbc" yields 50.0.
                                String framerateString = trimmed.substring(trimmed.lastIndexOf(',') + 1).trim();
                                framerateString = framerateString.split(" ")[0];
                                framerate = Double.valueOf(framerateString);
                                if (framerate == 23.98) framerate = 23.976;
                                getLogger().logNewLine("  Target Framerate: " + framerate);
                            }

                            // Lines containing "vbv underflow" are parsed but not logged.
                            if (!trimmed.contains("vbv underflow"))
                                getLogger().logNewLine(line);
                        }
                    } catch (Exception e) {
                        // A failure on one line is logged and reading continues with the next.
                        getLogger().logNewLine(e.getMessage());
                    }
                }

                getLogger().logNewLine("Conversion Done.");

            } catch (IOException e) {
                getLogger().logNewLine(e.getMessage());
            }
        }
    }

    private static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("conversion", "Conversion");
    }
}
