package com.galnelor.air.video.common.live2;

import org.junit.Test;

import java.io.StringWriter;

import static org.junit.Assert.*;

public class SegmentManagerTest {
    /** The whole duration is listed up front from segment 0, the last entry shortened. */
    @Test
    public void indexCoversDurationFromZero() {
        StringWriter w = new StringWriter();
        new SegmentManager(null, 10, 95, "256", false).writeIndex(w, "segment_x_256_part", ".ts");
        StringBuilder expected = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < 10; i++) {
            expected.append("#EXTINF:").append(i < 9 ? 10 : 5).append(",\nsegment_x_256_part").append(i).append(".ts\n");
        }
        assertEquals(expected.append("#EXT-X-ENDLIST\n").toString(), w.toString());
    }

    /** A stopped demo manager gets no segment from its parent and gives none. */
    @Test
    public void stoppedDemoManagerGivesNoSegment() {
        DemoSegmentManager m = new DemoSegmentManager(null, 10, 95, "256");
        m.stop();
        assertNull(m.getSegment(0));
    }
}
