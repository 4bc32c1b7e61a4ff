/*
 * Runs a live encoder child process whose output carries a text break marker between segments, and
 * cuts that byte stream into numbered segments passed to subclass callbacks. start() first
 * announces the first segment, then launches the process. It then starts a segmenter thread, which
 * reads standard output through getSegments(), and an error thread, which forwards failures to
 * onError() unless a stop was requested. Segment numbers begin at initialSegment and rise by one
 * per marker. stop() only sets a flag, so the current segment finishes before the process is
 * destroyed, while destroy() kills it at once.
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class SegmentedEncoderProcess {
    
    private final FFConversionRequest request;
    
    private final String inputPath;
    
    private final String playbackId;

    private final int initialSegment;
    
    private final int segmentLength;
    
    private volatile Process process;
    
    /**
     * Index of the segment being collected; after start() only the segmenter thread changes it,
     * and -1 means the process was destroyed after a finished segment because of a stop.
     */
    private int currentSegment;
    
    /**
     * Set by stop() or destroy(); the segmenter thread reads it after each segment and the error
     * thread reads it before reporting.
     */
    private volatile boolean stopCalled = false;
    
    public SegmentedEncoderProcess(String playbackId, String inputPath,
            FFConversionRequest request, int offset,
            String quality,
            int initialSegment, int segmentLength) {
        this.inputPath = inputPath;
        FFQualitySettings settings = QualitySettings.settingsForName(quality);
        this.request = new OffsetRequestWrapper(request, offset, settings);
        this.playbackId = playbackId;
        this.initialSegment = initialSegment;
        this.segmentLength = segmentLength;
        this.currentSegment = initialSegment;
    }
    
    abstract public void onSegmentBegin(int segment);
    
    abstract public void onSegmentEnd(int segment, byte[] buffer);

    
    /**
     * Checked after every read; returning true makes the segmenter pause 500 ms before the next
     * read.
     */
    abstract public boolean shouldBeRunningLowPriority(int currentSegment);

    abstract public void onError();
    
    private Process startProcess() {
        Registry.get().getSubtitleStateManager().conversionBegin(playbackId, inputPath, request.getSubtitle());
        
        List<String> commands = FFArgumentUtil.buildLiveConversionArguments(
                inputPath, "-", request, playbackId,
                segmentLength,
                initialSegment * segmentLength);
        com.galnelor.process.ProcessBuilder builder = new com.galnelor.process.ProcessBuilder(commands);
        try {
            getLogger().logArgumentListNewLine(commands);
            
            return builder.start();
        } catch (IOException e) {
            // No segmenter thread starts to end the subtitle state begun above.
            Registry.get().getSubtitleStateManager().conversionEnd(playbackId);
            throw new RuntimeException(e);
        }
    }

    public void start() {
        
        // The first segment is announced here, before the process exists; getSegments announces
        // each later one after a break.
        onSegmentBegin(currentSegment);
        this.process = startProcess();
        
        Thread thread = new Thread("Live Encoding Segmenter Thread") {
            @Override
            public void run() {
                try {
                    getSegments(process.getInputStream());
                } catch (IOException e) {
                    // ignored.
                } catch (Exception e) {
                    getLogger().logNewLine("Segmenter thread exception: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from getSegments and pairs with the conversionBegin call
                    // in startProcess.
                    Registry.get().getSubtitleStateManager().conversionEnd(playbackId);
                }

                // If the loop ended without a stop, the segment begun after the last break still
                // receives an end, with empty data.
                if (currentSegment != -1) {
                    onSegmentEnd(currentSegment, new byte[0]);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        
        Thread errorThread = new StdErrThread(process, "Live Playback Segmented Encoder Error Thread", "SegmentedEncoder") {

            @Override
            protected void onEncoderError() {
                // Errors that follow stop() or destroy() count as expected and are not reported.
                if (!SegmentedEncoderProcess.this.stopCalled) {
                    SegmentedEncoderProcess.this.onError();
                }
            }
        };
        errorThread.start();
    }

    /**
     * Returns the start index of the sub array or -1 if not found.
     */
    public int findArray(byte[] largeArray, byte[] subArray) {
        if (largeArray.length == 0 || subArray.length == 0 || subArray.length > largeArray.length)
            return -1;

        // Naive scan from each index that matches the first byte; for example, searching for [2,3]
        // in [1,2,3,2,3] returns 1, the first match.
        for (int i = 0; i < largeArray.length; i++) {
            if (largeArray[i] != subArray[0]) continue;
            boolean subArrayFound = true;
            for (int j = 0; j < subArray.length; j++) {
                // The bounds check ends a partial match that would run past the end of the large
                // array.
                if (largeArray.length <= i+j || subArray[j] != largeArray[i + j])  {
                    subArrayFound = false;
                    break;
                }

            }
            if (subArrayFound) {
                return i;
            }
        }

        return -1;
    }

    private void getSegments(InputStream stream) throws IOException {

        // alreadySearched holds bytes of the current segment already scanned without finding a
        // marker; os holds bytes still to scan, including a held-back tail.
        ByteArrayOutputStream alreadySearched = new ByteArrayOutputStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            while (true) {

                byte[] buffer = new byte[4096*1];
                // The marker bytes come from the platform default charset; their length sets the
                // size of the held-back tail.
                byte[] segmentBreak = "-------SEGMENT-BREAK-------".getBytes();
                int numRead = stream.read(buffer);
                if (numRead == 0) {
                    continue;
                } else if (numRead < 0) {
                    // At end of stream, pending bytes get a marker appended so they are emitted as
                    // a final segment; the next read then finds os empty and leaves the loop.
                    if (os.size() ==0) {
                        break; // EOF
                    } else {
                        os.write(segmentBreak);
                    }
                } else {
                    os.write(buffer, 0, numRead);
                }
                byte[] cur = os.toByteArray();

                int breakIndex;
                while ((breakIndex = findArray(cur, segmentBreak)) != -1) {
                    // A segment is made of the bytes kept from earlier reads plus everything
                    // before this marker.
                    alreadySearched.write(cur, 0, breakIndex);
                    byte[] segmentBuffer = alreadySearched.toByteArray();
                    alreadySearched.reset();

                    onSegmentEnd(currentSegment, segmentBuffer);

                    // Stopping is checked only at segment boundaries, so stop() lets the current
                    // segment complete before the process is destroyed.
                    if (stopCalled) {
                        currentSegment = -1;
                        destroy();
                        return;
                    }
                    currentSegment++;
                    onSegmentBegin(currentSegment);

                    // Drops the marker and keeps scanning the rest of this buffer, which may hold
                    // further breaks.
                    cur = copyOfRange(cur, breakIndex + segmentBreak.length, cur.length);
                }
                os.reset();
                // keep the tail unsearched in case a break marker spans two reads
                if (cur.length > segmentBreak.length) {
                    alreadySearched.write(cur, 0, cur.length - segmentBreak.length);
                    os.write(cur, cur.length - segmentBreak.length, segmentBreak.length);
                } else {
                    os.write(cur);
                }


                if (shouldBeRunningLowPriority(currentSegment)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (EOFException e) {
            // pass.
        }
    }

    /**
     * Copies the range from from (inclusive) to to (exclusive) into a new array; from equal to to
     * gives an empty array, and from greater than to throws.
     */
    private static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                Math.min(original.length - from, newLength));
        return copy;
    }
    
    public void stop() {
        // Only raises the flag; the process keeps running until the segmenter reaches the next
        // break.
        if (!stopCalled) {
            stopCalled = true;
        }
    }
    
    /**
     * Can run more than once: after the first call the field is null, so later calls only set the
     * flag.
     */
    public void destroy() {
        stopCalled = true;
        Process original = process;
        process = null;
        if (original != null) {
            original.destroy();
        }
    }

    /**
     * Same substitution as in EncoderProcess: offset and quality come from the constructor, and
     * every other value comes from the wrapped request.
     */
    private static final class OffsetRequestWrapper extends FFConversionRequestWrapper {
        private static final long serialVersionUID = 1L;

        private final int offset;

        private final FFQualitySettings qualitySettings;

        public OffsetRequestWrapper(FFConversionRequest wrapped, int offset,
                                    FFQualitySettings qualitySettings) {
            super(wrapped);
            this.offset = offset;
            this.qualitySettings = qualitySettings;
        }

        @Override
        public float getOffset() {
            return offset;
        }

        @Override
        public FFQualitySettings getQualitySettings() {
            return qualitySettings;
        }
    }
    
    public static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("live-conversion", "LiveConversion");
    }
}
