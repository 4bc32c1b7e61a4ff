/*
 * Serves the segments of one quality of a live playback from a SegmentsBuffer, and writes a
 * complete HLS playlist with fixed-length entries. getSegment builds a buffer that starts at the
 * requested index when none is held and polls it every 10 ms. When the buffer can't supply the
 * segment, getSegment cancels it and starts again. Subclasses set the pacing through
 * encoderShouldWait and the segment-count hooks. stop cancels the buffer and makes pending
 * getSegment calls return null.
 */
package com.galnelor.air.video.common.live2;

import com.galnelor.air.video.common.ff.live1.FFLivePlayback;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.IOException;
import java.io.Writer;

public class SegmentManager {
    private final LivePlaybackState state;
    private final int segmentLenth;
    private final int duration;
    private volatile boolean stopped = false;
    private final String quality;
    private final boolean appleTV;


    public SegmentManager(LivePlaybackState state, int segmentLenth, int duration, String quality, boolean appleTV) {
        this.state = state;
        this.segmentLenth = segmentLenth;
        this.duration = duration;
        this.quality = quality;
        this.appleTV = appleTV;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * The holder itself is never replaced; buffers are set into and cancelled inside it, and its
     * owner token decides whether a given getSegment call may cancel the current buffer.
     */
    private volatile SegmentsBufferHolder segmentsBuffer = new SegmentsBufferHolder();

    public synchronized void stop() {
        if (segmentsBuffer != null) {
            segmentsBuffer.cancel();
        }
        stopped = true;
    }

    public int getInitialSegment() {
        return segmentsBuffer.getInitialSegment();
    }

    /**
     * -1 means no limit, so writeIndex lists segments by duration only; subclasses can return a
     * positive cap.
     */
    public int getRealAmountOfSegments() {
        return -1;
    }

    public void setRealAmountOfSegments(int amount) {

    }

    /**
     * The last index passed to getSegment; canProvideSegment counts it as providable even before
     * the buffer holds it, so a segment already being fetched is not requested elsewhere.
     */
    private volatile int lastSegmentRequest = -1;

    public boolean canProvideSegment(int segment) {
        if (lastSegmentRequest != segment && !segmentsBuffer.hasSegment(segment)) {
            return false;
        } else {
            return true;
        }
    }

    protected boolean encoderShouldWait() {
        return false;
    }


    /**
     * Loops until it returns. If no buffer is held, it builds one starting at this segment, then
     * polls every 10 ms while the buffer says the segment is worth waiting for. A segment the
     * buffer reports as an additional missing one gives null. Otherwise the buffer is cancelled
     * with this call's token and the loop retries with a new buffer, unless cancel refuses or the
     * manager is stopped.
     */
    public Segment getSegment(int segment) {
        lastSegmentRequest = segment;
        if (LoggerManager.getInstance().isDebug()) {
            getLogger().logNewLine("Getting segment " + segment);
        }

        long token = segmentsBuffer.getAndIncrementOwnerToken();

        while (true) {


            if (!segmentsBuffer.hasBuffer()) {

                // The anonymous buffer forwards errors to the playback state, and pacing and
                // segment counts to this manager, so subclass overrides take effect.
                segmentsBuffer.set(new SegmentsBuffer(segment, segmentLenth, state, quality, 6, appleTV) {

                    @Override
                    protected void onError() {
                        SegmentManager.this.state.onError();
                    }

                    @Override
                    protected boolean encoderShouldWait() {
                        return SegmentManager.this.encoderShouldWait();
                    }


                    @Override
                    public void setRealAmountOfSegments(int amount) {
                        SegmentManager.this.setRealAmountOfSegments(amount);
                    }
                });


            }

            while (segmentsBuffer.hasBuffer() && segmentsBuffer.shouldWaitForSegment(segment) && !stopped) {
                Segment res = segmentsBuffer.getSegment(segment);
                if (res != null) {
                    return res;
                }

                sleep();
            }

            if (segmentsBuffer.isAdditionalMissingSegment(segment) && !stopped) {
                return null;
            }

            if (!segmentsBuffer.cancel(token) || stopped) {
                return null;
            }
        }

    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists every segment from 0 up front, each segmentLenth seconds except a shorter last one,
     * and always ends with the end tag. E.g. a duration of 25 with a length of 10 gives EXTINF 10,
     * 10 and 5 for segments 0, 1 and 2.
     */
    public synchronized void writeIndex(Writer writer, String urlPrefix, String urlSuffix) {
        try {
            writer.write("#EXTM3U\n");
            // The nominal length works as the target duration because no entry's length exceeds
            // it.
            writer.write("#EXT-X-TARGETDURATION:" + this.segmentLenth + "\n");

            int currentSegment = 0;
            int time = 0;
            // A positive real segment count caps the list; e.g. 2 stops after segments 0 and 1
            // even when the duration allows more.
            while (time < this.duration && (getRealAmountOfSegments() <= 0 || currentSegment < getRealAmountOfSegments())) {


                int sl = this.segmentLenth;
                if (time + segmentLenth > duration) {
                    sl = duration - time;
                }

                writer.write("#EXTINF:" + sl + ",\n");

                writer.write(urlPrefix);
                writer.write("" + currentSegment);
                writer.write(urlSuffix);
                writer.write("\n");
                currentSegment++;
                time += segmentLenth;
            }

            writer.write("#EXT-X-ENDLIST\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getSegmentLenth() {
        return segmentLenth;
    }

    private static Logger getLogger() {
        return FFLivePlayback.getLogger();
    }


}
