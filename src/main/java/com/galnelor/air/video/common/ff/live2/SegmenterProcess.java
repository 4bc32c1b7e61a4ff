/*
 * Launches an external segmenter process from the ffmpeg path in the registry settings. Its stdin
 * is handed out as the stream an encoder writes into, and a daemon thread reads framed segments
 * from its stdout. Each record is a 4-byte finished flag, a 4-byte length and that many bytes,
 * passed to the subclass through onSegmentRead; the segment number advances after each finished
 * chunk. A second daemon thread logs stderr. After stop(), later getOutputStream calls get a
 * stream that drops every byte.
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SegmenterProcess implements EncoderProcess.OutputStreamProvider {


    private final int initialSegment;
    private final int segmentLength;
    /**
     * Volatile because getOutputStream, the reader thread and stop() run on different threads;
     * stop() sets it to null, which the reader thread reads to tell a deliberate stop from a
     * failure.
     */
    private volatile Process process;
    private final AtomicBoolean hasQuit;
    /**
     * Written only by the reader thread, and counts chunks marked finished, not records.
     */
    private int segmentsRead = 0;

    private volatile boolean stopCalled = false;

    public SegmenterProcess(int initialSegment, int segmentLength) {
        this.initialSegment = initialSegment;
        this.segmentLength = segmentLength;
        hasQuit = new AtomicBoolean(false);
    }

    /**
     * An IOException from launching is rethrown unchecked, so start() fails on the caller's thread
     * before any thread is created.
     */
    private Process startProcess() {
        List<String> commands = FFArgumentUtil.buildArguments(Registry.get().getConverterSettings().getFFMpegPath(), "segmenter", segmentLength, initialSegment);
        com.galnelor.process.ProcessBuilder builder = new com.galnelor.process.ProcessBuilder(commands);
        try {
            getLogger().logArgumentListNewLine(commands);
            return builder.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Lets an encoder keep writing after stop() without reaching a destroyed or null process.
     */
    private static class DummyOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {

        }
    }

    @Override
    public OutputStream getOutputStream() {
        if (stopCalled) return new DummyOutputStream();
        // The first call starts the process lazily; later calls reuse it until stop() clears it.
        if (process == null) {
            start();
        }
        return process.getOutputStream();
    }

    public static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("live-conversion", "LiveConversion");
    }

    public void start() {
        process = startProcess();
        Thread thread = new Thread("Live Encoding Segmenter Thread") {


            @Override
            public void run() {
                boolean wasException = false;
                try {
                    // Blocks until stdout reaches end of stream or throws.
                    getSegments(process.getInputStream());
                } catch (Exception exception) {
                    wasException = true;
                    getLogger().logNewLine("Segmenter thread exception: " + exception.getMessage());
                }
                hasQuit.set(true);

                // The real count is reported only when the stream ended by EOF; for example three
                // finished chunks starting at segment 5 report 3, not 8.
                if (!wasException) {
                    setRealAmountOfSegments(segmentsRead);
                }

                // A null process here means stop() ran, so a stopped run with no finished segment
                // is not reported through onError.
                if (segmentsRead == 0 && process != null) {
                    onError();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();

        Thread errorThread = new StdErrThread(process, "Live Playback Segmenter Error Thread", "Segmenter");
        errorThread.start();
    }

    public abstract void setRealAmountOfSegments(int segmentCount);

    /**
     * Example: initialSegment 5, records (flag 0, 100 bytes) then (flag 1, 50 bytes), then EOF,
     * give onSegmentRead(5, 100 bytes, false), onSegmentRead(5, 50 bytes, true), and a closing
     * onSegmentRead(6, empty, true).
     */
    private void getSegments(InputStream stream) throws IOException {
        DataInputStream inputStream = new DataInputStream(stream);
        int segment = initialSegment;
        try {
            while (true) {
                // DataInputStream reads each int as four big-endian bytes; any nonzero value
                // counts as finished.
                int finishedInteger = inputStream.readInt();
                boolean finished = finishedInteger != 0;
                int length = inputStream.readInt();
                byte[] buffer = new byte[length];
                inputStream.readFully(buffer);
                onSegmentRead(segment, buffer, finished);


                if (finished) {
                    segment++;
                    segmentsRead++;
                }

            }
        } catch (EOFException ignore) {
        }

        // Marks the end of output with an empty finished chunk for the segment after the last one.
        // Any IOException other than EOF skips this call and reaches the thread's catch.
        onSegmentRead(segment, new byte[0], true);
    }

    protected abstract void onSegmentRead(int segment, byte[] data, boolean finished);

    protected abstract void onError();

    /**
     * The field is nulled before destroy so the reader thread, when its stream ends, sees that the
     * stop was requested.
     */
    public void stop() {
        stopCalled = true;
        if (process != null) {
            Process original = process;
            process = null;
            original.destroy();
        }
        hasQuit.set(true);
    }

    public boolean hasQuit() {
        return hasQuit.get();
    }
}
