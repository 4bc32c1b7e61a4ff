package com.galnelor.air.video.common.live1;

import org.junit.Test;

import java.io.StringWriter;

import static org.junit.Assert.*;

public class SegmentManagerTest {
    private static String index(SegmentManager m) {
        StringWriter w = new StringWriter();
        m.writeIndex(w, "s", ".ts");
        return w.toString();
    }

    /** Live: three segments before a list, at most three listed, empty ones skipped; finished: all and the end. */
    @Test
    public void slidingListUntilFinished() {
        SegmentManager m = new SegmentManager();
        m.addData(new byte[188], 2.4, 2.4);
        m.addData(new byte[188], 5.2, 7.6);
        assertFalse(m.canWriteIndex());
        m.addData(new byte[0], 5.1, 12.7);
        m.addData(new byte[188], 5.0, 17.7);
        m.addData(new byte[188], 5.0, 22.7);
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n"
                + "#EXTINF:2\ns1.ts\n#EXTINF:5\ns2.ts\n#EXTINF:5\ns4.ts\n", index(m));

        assertNotNull(m.getSegmentAtIndex(4));
        assertNull("earlier segments are dropped", m.getSegmentAtIndex(2));
        m.finish();
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:4\n"
                + "#EXTINF:5\ns4.ts\n#EXTINF:5\ns5.ts\n#EXT-X-ENDLIST\n", index(m));
    }

    /** Finished with no segment left (all dropped): a list with no entries that ends, numbered on. */
    @Test
    public void finishedWithNoSegmentsListsNone() {
        SegmentManager m = new SegmentManager();
        m.addData(new byte[188], 2.4, 2.4);
        m.finish();
        m.reset();
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:0\n#EXT-X-MEDIA-SEQUENCE:2\n#EXT-X-ENDLIST\n", index(m));
    }
}
