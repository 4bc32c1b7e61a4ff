/*
 * A SegmentManager for the demo conversion that caches each segment's complete bytes by index.
 * Later requests rebuild a finished Segment from memory instead of going back to the encoder.
 * preload requests every index across the duration once, so the cache is full before the manager
 * is handed out.
 */
package com.galnelor.air.video.common.live2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DemoSegmentManager extends SegmentManager {


    public DemoSegmentManager(LivePlaybackState state, int segmentLenth, int duration, String quality) {
        super(state, segmentLenth, duration, quality, false);
    }

    private Map<Integer, byte[]> segmentCacheMap = new HashMap<>();

    @Override
    public synchronized Segment getSegment(int index) {
        byte[] cached = segmentCacheMap.get(index);
        if (cached == null) {
            try {
                Segment seg = super.getSegment(index);
                // The parent gives null when stopped or past the last segment; nothing is cached.
                if (seg == null) {
                    return null;
                }
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                // getData drains whatever has arrived so far, so the loop keeps collecting chunks
                // until the segment is finished, then takes the remainder.
                while (!seg.isFinished()) {
                    s.write(seg.getData());
                }
                s.write(seg.getData());
                cached = s.toByteArray();
                segmentCacheMap.put(index, cached);
            } catch (IOException e) {

            }
        }

        // Each call returns a new finished Segment, because a reader's getData empties the segment
        // it reads and a shared one would serve its bytes only once.
        Segment seg = new Segment(index);
        seg.addData(cached);
        seg.finish();
        return seg;
    }

    public void preload() {
        int currentSegment = 0;
        int time = 0;
        // E.g. with a segment length of 10 and a duration of 25, indices 0, 1 and 2 are loaded.
        while (time < getDuration()) {
            getSegment(currentSegment);
            currentSegment++;
            time += getSegmentLenth();
        }
    }

}
