/*
 * Checks media info and thumbnails as a protocol client receives them, through a CliServer whose
 * ffmpeg path points at a shell wrapper. The wrapper appends each command line to the runs file
 * and then executes stubs/ffmpeg. The nested @Serializable classes carry the wire names, so
 * ClassRegistry can decode replies into them; start registers them once for the class. The runs
 * helper counts encoder invocations per file name, which shows whether the thumbnail cache
 * answered or a new run happened. All tests share one server and videos folder, so each test
 * copies its own file name (c.mp4, d.mp4) to keep those counts apart.
 */
package com.galnelor.air.video.common.thumbnail;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.conversion.ConversionSettings;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.common.registry.Registry;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Media info and thumbnails as a client gets them, through the server with the encoder stand-in
 * behind a wrapper that logs each run.
 */
public class MediaInfoJobsTest {
    /** What the client reads the items into: the server's item classes have no field or setter for "detail". */
    @Serializable(name = "air.video.VideoItem", deserializeVersions = {200, 221, 240})
    public static class Video {
        @Serialized String name;
        // Stays null when the server sends no detail, as asserted below for broken.avi.
        @Serialized Info detail;
    }

    @Serializable(name = "air.video.MediaInfo", deserializeVersions = {200, 221, 240})
    public static class Info {
        @Serialized Float duration;
        // Expected to hold a VideoStream at index 0 and an AudioStream at index 1, as assertDetail
        // casts them.
        @Serialized List<Object> streams;
        // Encoded image bytes, read back below with ImageIO.
        @Serialized byte[] videoThumbnail;
    }

    @Serializable(name = "air.video.MediaInfo.VideoStream")
    public static class VideoStream {
        @Serialized String codec;
        @Serialized int width, height;
    }

    @Serializable(name = "air.video.MediaInfo.AudioStream")
    public static class AudioStream {
        @Serialized String codec;
    }

    static CliServer server;
    static File runs;
    static String root;

    @BeforeClass
    public static void start() throws Exception {
        File tmp = Files.createTempDirectory("encoder").toFile();
        runs = new File(tmp, "runs");
        File wrapper = new File(tmp, "ffmpeg");
        // "$@" keeps each argument as one word; the echo line records the whole command, which
        // runs() later searches for the file name.
        Files.write(wrapper.toPath(), ("#!/bin/sh\necho \"$@\" >> " + runs + "\nexec "
                + new File("stubs/ffmpeg").getAbsolutePath() + " \"$@\"\n").getBytes("UTF-8"));
        wrapper.setExecutable(true);
        server = CliServer.start("path.ffmpeg=" + wrapper);
        // getClasses returns the public nested classes, so all four wire classes are registered
        // before any client call.
        for (Class<?> c : MediaInfoJobsTest.class.getClasses()) {
            ClassRegistry.getInstance().registerClass(c);
        }
        // Item ids start with the unsalted SHA-1 of the videos folder's absolute path, followed by
        // a slash and the file name.
        root = PasswordDigest.getSHA1noSalt(server.videos.getAbsolutePath()) + "/";
    }

    /**
     * Counts logged command lines that contain "/name ", the file as a path component followed by
     * a space; gives 0 before any run has created the log.
     */
    private static int runs(String name) throws Exception {
        int n = 0;
        for (String line : runs.exists() ? Files.readAllLines(runs.toPath()) : new ArrayList<String>()) {
            n += line.contains("/" + name + " ") ? 1 : 0;
        }
        return n;
    }

    private static void assertDetail(Info info, float duration, int width, int height) throws Exception {
        // Duration tolerance is 0.1 s; the stream sizes are compared as "WxH" strings, so a
        // failure shows both numbers.
        assertEquals(duration, info.duration, 0.1);
        VideoStream v = (VideoStream) info.streams.get(0);
        assertEquals("h264", v.codec);
        assertEquals(width + "x" + height, v.width + "x" + v.height);
        assertEquals("aac", ((AudioStream) info.streams.get(1)).codec);
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(info.videoThumbnail));
        // The thumbnail must decode to an image no wider than 256 pixels.
        assertTrue(thumbnail.getWidth() > 0 && thumbnail.getWidth() <= 256);
    }

    @Test
    public void everyVersionGivesDetailOfVideosAndNoneOfOtherFiles() throws Exception {
        for (int version : new int[]{200, 221, 240}) {
            List<String> ids = Arrays.asList(root + "a.mp4", root + "b.mkv", root + "broken.avi");
            List<?> items = new ArrayList<Object>();
            // Up to ten calls, stopping as soon as both videos come back.
            for (int i = 0; i < 10 && items.size() < 2; i++) {   // a call returns what loaded in its time limit
                items = (List<?>) server.client(version).invoke("browseService", "getItemsWithDetail", new ArrayList<String>(ids));
            }
            // broken.avi is left out of the result, so exactly a.mp4 and b.mkv remain.
            assertEquals(2, items.size());
            for (Object o : items) {
                Video item = (Video) o;
                // a.mp4 is 10 s at 320x240, b.mkv is 6 s at 320x180.
                assertDetail(item.detail, item.name.equals("a.mp4") ? 10 : 6, 320, item.name.equals("a.mp4") ? 240 : 180);
            }
            assertDetail(((Video) server.client(version).invoke("browseService", "getNestedItem", ids.get(1))).detail, 6, 320, 180);
            // getNestedItem still returns broken.avi, but with null detail.
            assertNull(((Video) server.client(version).invoke("browseService", "getNestedItem", ids.get(2))).detail);
        }
    }

    @Test
    public void secondRequestAndRestartAnswerFromTheCache() throws Exception {
        File c = new File(server.videos, "c.mp4");
        Files.copy(new File(server.videos, "a.mp4").toPath(), c.toPath());
        Info first = ((Video) server.client(240).invoke("browseService", "getNestedItem", root + "c.mp4")).detail;
        // The first request ran the encoder at least once for c.mp4.
        int runs = runs("c.mp4");
        assertTrue(runs > 0);
        // A second request through another protocol version must return the same thumbnail without
        // a new encoder run.
        Info second = ((Video) server.client(221).invoke("browseService", "getNestedItem", root + "c.mp4")).detail;
        assertArrayEquals(first.videoThumbnail, second.videoThumbnail);
        assertEquals(runs, runs("c.mp4"));

        // a restart opens the cache the running server left unclosed, as after a kill
        File cache = new File(System.getProperty("user.home"), ".air-video-server/thumbnailCache");
        // The cache lives under the test JVM's user.home and is keyed by the video's absolute
        // path.
        assertArrayEquals(first.videoThumbnail, new ThumbnailCache(cache.getPath()).get(c.getAbsolutePath()).getSnapshotImage());
    }

    @Test
    public void aFailedParseLetsTheFileBeParsedAgain() throws Exception {
        File d = new File(server.videos, "d.mp4");
        Files.copy(new File(server.videos, "a.mp4").toPath(), d.toPath());
        ConversionSettings settings = Registry.get().getConverterSettings();
        String encoder = settings.getFFMpegPath();
        // Points the encoder path at a file that does not exist, so parseThumbnail throws; finally
        // restores the path even if fail() fires.
        settings.setFFMpegPath(new File(runs.getParentFile(), "missing").getPath());
        try {
            Registry.get().getThumbnailParser().parseThumbnail(d.getPath(), false);
            fail("no encoder");
        } catch (RuntimeException expected) {
        } finally {
            settings.setFFMpegPath(encoder);
        }
        // The failure must not be remembered: once the encoder is back, parsing the same file
        // returns a result.
        assertNotNull(Registry.get().getThumbnailParser().parseThumbnail(d.getPath(), false));
    }
}
