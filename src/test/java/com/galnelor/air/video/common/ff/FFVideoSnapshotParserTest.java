/*
 * Tests FFVideoSnapshotParser on encoder output written by each test. Setup starts a CliServer,
 * writes a shell script as the encoder and points the registry's converter settings at it. parse
 * writes the given lines to a temp file in the server's folder and asks for a snapshot of it; the
 * script prints that file to stderr, then exits, or sleeps for a minute when the text contains
 * drmi. Each test thus decides exactly what the parser reads, and the protected case runs against
 * a process that does not end by itself.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.registry.Registry;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The rules that read the encoder's stderr, fed with lines in its format by an encoder that only
 * prints the probed file's text to stderr.
 */
public class FFVideoSnapshotParserTest {
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        CliServer server = CliServer.start();
        dir = server.dir;
        File encoder = new File(dir, "encoder");
        // With arguments a -i b, the loop shifts off a, leaving $1 as -i, so $2 is b, the probe
        // file.
        Files.write(encoder.toPath(), ("#!/bin/sh\nwhile [ \"$1\" != -i ]; do shift; done\ncat \"$2\" >&2\n"
                + "grep -q drmi \"$2\" && exec sleep 60\nexit 0\n").getBytes("UTF-8"));
        // The script is executable only after this call; Files.write does not set that permission.
        encoder.setExecutable(true);
        Registry.get().getConverterSettings().setFFMpegPath(encoder.getAbsolutePath());
    }

    private static FFVideoSnapshot parse(String... lines) throws Exception {
        File f = File.createTempFile("probe", ".txt", dir);
        Files.write(f.toPath(), Arrays.asList(lines));
        return FFVideoSnapshotParser.getSnapshot(f.getPath(), 0, null);
    }

    private static FFVideoSnapshot.VideoStream video(FFVideoSnapshot s, int index) {
        return (FFVideoSnapshot.VideoStream) s.getStream(index);
    }

    @Test
    public void readsDurationAndStreamsUntilTheOutputSection() throws Exception {
        FFVideoSnapshot s = parse("Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'x.mp4':",
                "  Duration: 01:02:03.50, start: 0.000000, bitrate: 1234 kb/s",
                "    Stream #0.0(eng): Video: h264, yuv420p, 720x576 [PAR 64:45 DAR 16:9], 25 fps, 25 tbr, 12800 tbn, 50 tbc",
                "    Stream #0.1(fre): Audio: aac, 48000 Hz, stereo, fltp, 128 kb/s",
                "    Stream #0.2[0x1200](eng): Subtitle: subrip",
                "Output #0, mjpeg, to 'pipe:':",
                "    Stream #0.0: Video: mjpeg, yuvj420p, 160x120, q=2-31, 25 tbn, 25 tbc");
        // 01:02:03.50 is 3600 + 120 + 3 + 0.5 = 3723.5 seconds.
        assertEquals(3723.5, s.getDuration(), 0.01);
        assertEquals(1234, (int) s.getBitrate());
        // Three streams, because lines after the Output header are not read: the output's mjpeg
        // stream is not counted.
        assertEquals(3, s.getStreams().size());
        FFVideoSnapshot.VideoStream v = video(s, 0);
        // The shown size follows DAR 16:9 at the stored width, 720 × 9 / 16 = 405, while 720x576
        // stays in the original size.
        assertEquals("h264 720x576 shown 720x405 eng", v.getCodec() + " " + v.getOriginalWidth() + "x" + v.getOriginalHeight()
                + " shown " + v.getWidth() + "x" + v.getHeight() + " " + v.getLanguage());
        FFVideoSnapshot.AudioStream a = s.getAudioStream(1);
        // The language comes from the parentheses after the stream number; stream 0.2 also has a
        // bracketed part before them and still reads as subtitle.
        assertEquals("aac 48000 fre", a.getCodec() + " " + a.getRate() + " " + a.getLanguage());
        assertEquals(FFVideoSnapshot.StreamType.SUBTITLE, s.getStream(2).getStreamType());
        assertFalse(s.isProtected());
    }

    @Test
    public void takesTheFrameRateFromTheTimeBases() throws Exception {
        FFVideoSnapshot s = parse("  Duration: 00:00:10.00, start: 0.000000, bitrate: N/A",
                "    Stream #0.0: Video: h264, yuv420p, 320x240 [PAR 1:1 DAR 4:3], 25 fps, 25 tbr, 12800 tbn, 50 tbc",
                "    Stream #0.1: Video: mpeg2video, yuv420p, 720x576 [PAR 16:15 DAR 4:3], 25 tbr, 25 tbn, 25 tbc",
                "    Stream #0.2: Video: mpeg4, yuv420p, 640x480, 23.98 tbr, 23.98 tbn, 23.98 tbc",
                "    Stream #0.3: Video: h264, yuv420p, 1280x720 [PAR 1:1 DAR 16:9], 50 tbr, 100 tbn, 100 tbc",
                "    Stream #0.4: Video: rv40, yuv420p, 640x480, 12 tbr, 1k tbn, 12 tbc");
        // A bitrate of N/A gives null.
        assertNull(s.getBitrate());
        // Expected rates: an fps value, 25, is used over 50 tbc; without fps the 25 tbr is used;
        // 23.98 is expected as 23.976; 50 comes from tbr; and the last stream, 12 tbr with 1k tbn,
        // is expected to give 23.
        double[] rates = {25, 25, 23.976, 50, 23};
        for (int i = 0; i < rates.length; i++) {
            assertEquals(rates[i], video(s, i).getFrameRate(), 0.0001);
        }
    }

    @Test(timeout = 30000)
    public void stopsTheEncoderAtAProtectedVideo() throws Exception {
        // The drmi codec makes the script sleep 60 s, so the 30-second timeout fails unless the
        // parser ends the run itself; the 640 width is still read from the line.
        FFVideoSnapshot s = parse("  Duration: 00:01:00.00, start: 0.000000, bitrate: 900 kb/s",
                "    Stream #0.0(und): Video: drmi / 0x69726d64, 640x480");
        assertTrue(s.isProtected());
        assertEquals(640, video(s, 0).getWidth());
    }
}
