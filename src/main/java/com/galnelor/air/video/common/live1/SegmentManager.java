/*
 * Buffers encoded live segments under sequential indices starting at 1, and writes a sliding HLS
 * playlist over them. A producer appends segments and uses needMoreData to keep about eight
 * buffered. Readers fetch segments by index, and each fetch discards every older segment. The
 * finished and stopped flags are volatile and set without the lock. Once finished is set, the
 * playlist lists every buffered segment and closes with an end tag.
 */
package com.galnelor.air.video.common.live1;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

public class SegmentManager {
    public static class Segment {
        /**
         * This value comes from the manager's counter; getSegmentAtIndex and writeIndex read it
         * directly, since it has no getter.
         */
        private final int index;
        private final byte[] data;
        private final double time;
        private final double duration;

        public Segment(int index, byte[] data, double duration, double time) {
            this.index = index;
            this.data = data;
            this.duration = duration;
            this.time = time;
        }

        public byte[] getData() {
            return data;
        }

        public double getDuration() {
            return duration;
        }

        public double getTime() {
            return time;
        }
    }

    private int counter = 1;
    /**
     * Segments stay in ascending index order because addData only appends, and getSegmentAtIndex
     * relies on that order to stop pruning.
     */
    private final LinkedList<Segment> segments = new LinkedList<Segment>();

    public synchronized void addData(byte[] data, double duration, double time) {
        Segment buffer = new Segment(counter++, data, duration, time);
        segments.add(buffer);
    }

    public synchronized double getFirstSegmentTime() {
        if (segments.isEmpty()) {
            return 0;
        }
        return segments.getFirst().getTime();
    }


    /**
     * This is the producer's throttle, e.g. 7 buffered segments give true and 8 give false.
     */
    public synchronized boolean needMoreData() {
        if (segments.size() < 8) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * A live playlist waits for 3 buffered segments, but a finished stream may write one with any
     * count, even zero.
     */
    public synchronized boolean canWriteIndex() {
        if (segments.size() < 3 && !isFinished()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks from the oldest segment and removes each one with a smaller index. E.g. a request for
     * 5 with 3 to 7 held drops 3 and 4 and returns 5. An index newer than all buffered segments
     * empties the list and gives null, as does one that was already dropped.
     */
    public synchronized Segment getSegmentAtIndex(int index) {
        Iterator<Segment> i = segments.iterator();
        while (i.hasNext()) {
            Segment b = i.next();
            if (b.index < index) {
                i.remove();

            } else if (b.index == index) {
                return b;
            }
        }

        return null;
    }

    /**
     * The counter is kept, so segments added after a reset continue the numbering and old URLs
     * never point at new data.
     */
    public synchronized void reset() {
        segments.clear();
    }


    private volatile boolean finished = false;
    private volatile boolean stopped;

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    private int round(double d) {
        return (int) Math.round(d);
    }

    public synchronized void writeIndex(Writer writer, String urlPrefix, String urlSuffix) {
        if (!canWriteIndex()) {
            throw new IllegalStateException("Can not write index yet.");
        }

        try {
            writer.write("#EXTM3U\n");
            // Target duration is the first buffered segment's duration rounded, e.g. 9.6 gives 10.
            // With none buffered (finished, all dropped) it is 0 and the sequence is the next index.
            writer.write("#EXT-X-TARGETDURATION:" + (segments.isEmpty() ? 0 : round(segments.iterator().next().getDuration())) + "\n");
            writer.write("#EXT-X-MEDIA-SEQUENCE:" + (segments.isEmpty() ? counter : segments.iterator().next().index) + "\n");

            // A live playlist lists at most 3 segments, starting from the oldest buffered one; a
            // finished stream lists all of them. Segments with no data are skipped and don't count
            // toward the 3.
            int outputCount = finished ? Integer.MAX_VALUE : 3;
            for (Segment b : segments) {

                if (outputCount == 0) {
                    break;
                }

                if (b.getData() == null || b.getData().length == 0) {
                    continue;
                }
                // Math.round turns the duration into whole seconds, so 4.5 gives 5 and 4.4 gives
                // 4.
                writer.write("#EXTINF:" + round(b.getDuration()) + "\n");


                // The URL is prefix, index and suffix joined, e.g. "/seg/", 12 and ".ts" give
                // /seg/12.ts.
                writer.write(urlPrefix);
                writer.write("" + b.index);
                writer.write(urlSuffix);
                writer.write("\n");
                outputCount--;
            }


            if (finished) {
                // The end tag tells clients that no more segments will be added, so they stop
                // reloading the playlist.
                writer.write("#EXT-X-ENDLIST\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

}
