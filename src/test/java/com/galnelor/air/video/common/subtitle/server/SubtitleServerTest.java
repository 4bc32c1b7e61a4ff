/*
 * Exercises the subtitle socket server end to end. A .srt next to a video path is registered
 * through SubtitleStateManager under the conversion id c1. A client socket then sends binary
 * requests and reads back a time, an overlay count, and for each overlay its placement and pixel
 * bytes. conversionEnd runs in finally, so the id is released whether or not an assertion fails.
 */
package com.galnelor.air.video.common.subtitle.server;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.SubtitleStateManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubtitleServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Request layout: a length-prefixed UTF-8 id, then width, height and timestamp in
     * milliseconds, each written as a big-endian int by DataOutputStream.
     */
    private static void request(DataOutputStream out, String id, int width, int height, int timestamp) throws Exception {
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(timestamp);
        out.flush();
    }

    @Test
    public void sendsTheCueOverlayAndNothingBetweenCues() throws Exception {
        File dir = tmp.newFolder("videos");
        Files.write(new File(dir, "movie.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:04,000\nHello\n\n2\n00:00:10,000 --> 00:00:12,000\nBye\n".getBytes(StandardCharsets.UTF_8));
        Registry.set(new Registry(Registry.System.LINUX, tmp.newFolder("config").getPath()));
        SubtitleStateManager manager = Registry.get().getSubtitleStateManager();
        manager.conversionBegin("c1", new File(dir, "movie.avi").getPath(), null);
        SubtitleServer server = Registry.get().getSubtitleServer();
        // The server port reads -1 until it is bound, so this polls up to 100 times at 50 ms,
        // about 5 s.
        for (int i = 0; i < 100 && server.getPort() == -1; i++) Thread.sleep(50);

        try (Socket socket = new Socket("localhost", server.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            request(out, "c1", 640, 360, 2000);
            // At 2000 ms the first cue (1000 to 4000 ms) is showing: the reply starts with its end
            // time, then one overlay.
            assertEquals(4000, in.readInt());
            assertEquals(1, in.readInt());
            int left = in.readInt(), top = in.readInt(), width = in.readInt(), height = in.readInt();
            byte[] abgr = new byte[width * height * 4];
            in.readFully(abgr);
            // The overlay is centred horizontally and sits 4 pixels above the bottom edge of the
            // 640x360 frame.
            assertEquals(640 / 2 - width / 2, left);
            assertEquals(360 - height - 4, top);
            boolean drawn = false;
            // Looks at the first byte of each 4-byte pixel; any non-zero value means something was
            // drawn.
            for (int i = 0; i < abgr.length; i += 4) drawn |= abgr[i] != 0;
            assertTrue(drawn);
            // That byte must be zero across the whole first row, so the rendered text leaves a
            // margin and is not cut off at the top.
            for (int i = 0; i < width * 4; i += 4) assertEquals("top row is border, text not clipped", 0, abgr[i]);

            request(out, "c1", 640, 360, 6000);
            // At 6000 ms no cue is active: the reply gives the next cue's start, 10000, and zero
            // overlays.
            assertEquals(10000, in.readInt());
            assertEquals(0, in.readInt());
        } finally {
            manager.conversionEnd("c1");
        }
    }
}
