/*
 * Checks plain file playback, snapshots and the writeable playlist call through each of the three
 * client versions against one CliServer. start finds a.mp4's item id from the root listing. Each
 * test calls the services with that id through call, and playback also fetches the returned URL
 * with get, which asserts 200 or 206.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.client.ClientException;
import com.galnelor.air.video.v0200.snapshot.VideoFrameProperties;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * playbackService, snapshotService and iTunesService through Client for 2.0, 2.2.1 and 2.4
 * clients, on videos/a.mp4.
 */
public class PlaybackTest {
    private static final int[] VERSIONS = {200, 221, 240};
    private static CliServer server;
    private static String item;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start();
        // Casting null to Object passes one null argument instead of a null varargs array; a null
        // folder lists the root.
        Object content = server.client(200).invoke("browseService", "getItems", (Object) null);
        Object root = ((List<?>) content.getClass().getMethod("getItems").invoke(content)).get(0);
        // The clip's id is the root folder id plus "/a.mp4".
        item = root.getClass().getMethod("getItemId").invoke(root) + "/a.mp4";
    }

    private static Object call(int version, String service, String method, Object... params) throws Exception {
        return server.client(version).invoke(service, method, params);
    }

    private static byte[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        // A ranged request must answer 206 Partial Content, and a plain one 200.
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void playsFilesWithAndWithoutRange() throws Exception {
        byte[] file = Files.readAllBytes(server.videos.toPath().resolve("a.mp4"));
        String[] prefixes = {"/playback-2.0/", "/playback-2.2/", "/playback-2.4/"};
        for (int i = 0; i < VERSIONS.length; i++) {
            Object response = call(VERSIONS[i], "playbackService", "initPlayback", item);
            String url = (String) response.getClass().getMethod("getContentURL").invoke(response);
            String id = (String) response.getClass().getMethod("getPlaybackId").invoke(response);
            // The URL must be the version's prefix followed by the playback id.
            assertEquals(server.url(prefixes[i] + id), url);
            assertArrayEquals(file, get(url, null));
            // The range bytes=100-199 is inclusive, so it must equal the 100 bytes that
            // copyOfRange(100, 200) gives.
            assertArrayEquals(Arrays.copyOfRange(file, 100, 200), get(url, "bytes=100-199"));
            call(VERSIONS[i], "playbackService", "closePlayback", id);
            // After closePlayback, the same URL must answer 404.
            assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }

    @Test
    public void takesSnapshotsOfTheRequestedSize() throws Exception {
        VideoFrameProperties frame = new VideoFrameProperties();
        frame.setResolutionWidth(160);
        frame.setResolutionHeight(120);
        for (int v : VERSIONS) {
            // Every version must answer a JPEG scaled to the 160x120 set in the frame properties.
            byte[] jpeg = (byte[]) call(v, "snapshotService", "getSnapshot", item, 2f, frame);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(160, image.getWidth());
            assertEquals(120, image.getHeight());
        }
    }

    @Test
    public void answersAnErrorWhenThereIsNoFrame() throws Exception {
        for (int v : VERSIONS) {
            // Two cases: broken.avi beside a.mp4 at 1, and a.mp4, which plays for 10 s, at 60;
            // both must answer the same error.
            for (Object[] params : new Object[][]{{item.replace("a.mp4", "broken.avi"), 1f}, {item, 60f}}) {
                try {
                    call(v, "snapshotService", "getSnapshot", params[0], params[1], null);
                    fail("answered an image");
                } catch (ClientException.OtherErrorException e) {
                    assertEquals("File can not be read or does not exist.", e.getMessage());
                }
            }
        }
    }

    @Test
    public void answersWriteablePlaylists() throws Exception {
        for (int v : VERSIONS) {
            // Only the type of the answer is checked, not its contents.
            assertTrue(call(v, "iTunesService", "getWriteablePlaylists") instanceof List);
        }
    }
}
