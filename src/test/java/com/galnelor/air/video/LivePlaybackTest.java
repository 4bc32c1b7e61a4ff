/*
 * Drives live HLS playback for client versions 200, 221 and 240 against one server that CliServer
 * starts. start generates the extra clips with ffmpeg and finds the folder id the clips are listed
 * under. Each test opens a playback with init through livePlaybackService, fetches playlists and
 * segments over HTTP with get, segments and lines, checks their timing with probe and
 * assertCovers, and closes the playback. LiveDemoTest reuses the static helpers segments,
 * assertCovers, probe, lines and get. ffmpeg and ffprobe must be on the path.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.client.ClientException;
import com.galnelor.air.video.common.ff.live2.EncoderProcess;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.v0221.conversion.ConversionRequest;
import com.galnelor.air.video.v0221.conversion.SubtitleInfo;
import com.galnelor.air.video.v0240.model.BrowseRequest;
import com.galnelor.air.video.v0240.model.FolderContent;
import com.galnelor.air.video.v0240.model.Item;
import com.galnelor.common.log.LoggerManager;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Live HLS playback of the three client versions, through the server Cli starts. */
public class LivePlaybackTest {
    private static CliServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start();
        // The duration is appended to the last element, so clip[3] + 1 gives
        // testsrc=...:duration=1; this makes 1 s, 3 s and 60 s clips at 10 frames a second.
        String[] clip = {"-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration="};
        CliServer.ffmpeg(clip[0], clip[1], clip[2], clip[3] + 1, new File(server.videos, "short.mp4").getPath());
        CliServer.ffmpeg(clip[0], clip[1], clip[2], clip[3] + 3, "-live", "1", new File(server.videos, "unknown.mkv").getPath());
        // long.mp4 also gets a sine audio track, and at 60 s it leaves room for a segment
        // requested well ahead of the encoder.
        CliServer.ffmpeg(clip[0], clip[1], clip[2], clip[3] + 60, "-f", "lavfi", "-i", "sine=duration=60", "-preset", "ultrafast",
                new File(server.videos, "long.mp4").getPath());
        // A one-cue SRT beside b.mkv, shown from 0 to 0.5 s; the version 200 playback falls back
        // to it.
        Files.write(new File(server.videos, "b.srt").toPath(), "1\n00:00:00,000 --> 00:00:00,500\nBeside\n".getBytes("UTF-8"));
        // The id of the first item in the 240 root listing; init prefixes every clip name with it.
        root = ((Item) ((FolderContent) server.client(240).invoke("browseService", "getItems", new BrowseRequest())).getItems().get(0)).getItemId();
    }

    @Test
    public void playsVersion200() throws Exception {
        // The arguments are width, height and the expected total length: 10 s for a.mp4 and 6 s
        // for b.mkv.
        play(200, "a.mp4", 320, 240, 10);
        play(200, "b.mkv", 320, 180, 6);
    }

    @Test
    public void playsVersion221() throws Exception {
        play(221, "a.mp4", 320, 240, 10);
        play(221, "b.mkv", 320, 180, 6);
    }

    @Test
    public void playsVersion240() throws Exception {
        play(240, "a.mp4", 320, 240, 10);
        play(240, "b.mkv", 320, 180, 6);
    }

    /** Items under 2 s or of unknown length go to the 2.0 path and close through the newer service. */
    @Test
    public void fallsBackToLive1ForShortOrUnknownLength() throws Exception {
        for (int version : new int[]{221, 240}) {
            for (String name : new String[]{"short.mp4", "unknown.mkv"}) {
                String[] pb = init(version, name, 160, 120, "mkv");
                assertTrue(pb[1], pb[1].contains("/live-playback-2.0/index_"));
                // The short clip must cover 1 s and unknown.mkv 3 s.
                assertCovers(segments(pb[1]), name.startsWith("short") ? 1 : 3);
                // Closing through the version's own client must make the playlist answer 404 right
                // away.
                server.client(version).invoke("livePlaybackService", "closeLivePlayback", pb[0]);
                get(pb[1], 404);
            }
        }
    }

    @Test
    public void unknownIdIsNotFound() throws Exception {
        // On each of the three path prefixes, an unknown id must answer 404 for the index, the
        // quality-qualified index and a segment.
        for (String prefix : new String[]{"/live-playback-2.0/", "/live-playback-2.2.1/", "/live-playback-2.4.0/"}) {
            get(server.url(prefix + "index_nothing.m3u8"), 404);
            get(server.url(prefix + "index_nothing.m3u8?q=256"), 404);
            get(server.url(prefix + "segment_nothing_256_part1.ts"), 404);
        }
    }

    /**
     * A segment ahead of the encoder: 2.0 answers it with no body, 2.2.1 and 2.4 start an encoder there and
     * wait for it. Closing the playback then ends every encoder process it started.
     */
    @Test
    public void segmentAheadWaitsAndCloseEndsEncoders() throws Exception {
        for (int version : new int[]{200, 221, 240}) {
            // Child processes are recorded before the playback, so the ones it starts can be told
            // apart afterwards.
            Set<ProcessHandle> before = ProcessHandle.current().descendants().collect(Collectors.toSet());
            String[] pb = init(version, "long.mp4", 160, 120, "mkv");
            if (version == 200) {
                // Part 30 is requested right after init; version 200 answers 200 with an empty
                // body.
                assertEquals(0, get(pb[1].replace("index_", "segment_").replace(".m3u8", "_part30.ts"), 200).length);
            } else {
                String q = pb[1] + "?q=256";
                String part3 = new URL(new URL(q), lines(new String(get(q, 200), "UTF-8")).get(3)).toString();
                // 2.2.1 cuts on the encoder's own keyframes (every 2 s at 256)
                assertEquals(version == 221 ? 5 : 6, probe(get(part3, 200))[1], 1.1);
            }
            // Processes that exist now but did not before are the ones this playback started.
            List<ProcessHandle> started = ProcessHandle.current().descendants().filter(p -> !before.contains(p)).collect(Collectors.toList());
            assertFalse("encoder running", started.isEmpty());
            server.client(version).invoke("livePlaybackService", "closeLivePlayback", pb[0]);
            for (ProcessHandle p : started) {
                // Each must exit within 10 s of the close; otherwise get throws TimeoutException
                // and the test fails.
                p.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            get(pb[1], 404);
        }
    }

    /** The demo is the server's own: a client can not start it. */
    @Test
    public void clientsCannotStartTheDemo() throws Exception {
        for (int version : new int[]{221, 240}) {
            try {
                // The demo path and the server URL are valid, so the refusal can only come from
                // the caller being a client.
                server.client(version).invoke("livePlaybackService", "initLivePlaybackDemo",
                        new File(server.videos, "a.mp4").getAbsolutePath(), server.url(""));
                fail("demo started");
            } catch (ClientException.OtherErrorException e) {
                assertEquals("The demo can not be started by a client.", e.getMessage());
            }
        }
    }

    /** A local Apple TV gets the first stream of the 2.4 master playlist only. */
    @Test
    public void appleTvGetsOneStream() throws Exception {
        String[] pb = init(240, "a.mp4", 320, 240, "");
        HttpURLConnection c = (HttpURLConnection) new URL(pb[1]).openConnection();
        // Only the User-Agent differs from a normal request, and with it the master lists just the
        // q=512 stream.
        c.setRequestProperty("User-Agent", "AppleCoreMedia/1.0.0.12B466 (Apple TV; U; CPU OS 8_1_3 like Mac OS X; en_us)");
        try (InputStream in = c.getInputStream()) {
            assertEquals(Arrays.asList("index_" + pb[0] + ".m3u8?q=512"), lines(new String(in.readAllBytes(), "UTF-8")));
        }
        // Closed here, since the test plays no segments.
        server.client(240).invoke("livePlaybackService", "closeLivePlayback", pb[0]);
    }

    /** Plays the clip as a client would: playlists (a quality for each allowed bitrate), then every segment. */
    private static void play(int version, String name, int width, int height, double seconds) throws Exception {
        EncoderProcess.getLogger();
        // Cleared so that the log checked below holds only this playback's lines.
        LoggerManager.getInstance().getLog("live-conversion").clear();
        String[] pb = init(version, name, width, height, "mkv");
        List<String> playlists = new ArrayList<>();
        if (version == 200) {
            assertTrue(pb[1].contains("/live-playback-2.0/index_" + pb[0]));
            playlists.add(pb[1]);
        } else {
            assertTrue(pb[1].contains(version == 221 ? "/live-playback-2.2.1/index_" : "/live-playback-2.4.0/index_"));
            String master = new String(get(pb[1], 200), "UTF-8");
            // The 512 kbit/s stream comes first and then 256; each line is relative to the master
            // URL.
            assertTrue(master, master.startsWith("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=512000\n"));
            assertEquals(Arrays.asList("index_" + pb[0] + ".m3u8?q=512", "index_" + pb[0] + ".m3u8?q=256"), lines(master));
            for (String line : lines(master)) {
                playlists.add(new URL(new URL(pb[1]), line).toString());
            }
        }
        // Each quality must be playable on its own over the full clip length.
        for (String playlist : playlists) {
            assertCovers(segments(playlist), seconds);
        }
        if (name.equals("b.mkv")) {
            // answered from the chosen MKV track (cues from 1 s); 2.0 chooses none: the SRT beside it (from 0 s)
            String log = LoggerManager.getInstance().getLog("live-conversion").getAsString();
            // The conversion id on the encoder command line must be the playback id.
            assertTrue(log.contains("--conversion-id " + pb[0]));
            String answer = version == 200 ? "\\[\\d+x\\d+ at \\d+,\\d+\\]" : "\\[\\], valid until 10";
            assertTrue(log, Pattern.compile("overlay at 0 ms: " + answer).matcher(log).find());
        }
        server.client(version).invoke("livePlaybackService", "closeLivePlayback", pb[0]);
    }

    /** The chosen track (cues from 1 s to 5 s) drawn in: at 2 s the frames differ from a playback without subtitles, at 5.5 s not. */
    @Test
    public void burnsInTheChosenSubtitle() throws Exception {
        // Two full playbacks of b.mkv, one with the MKV subtitle track and one without.
        byte[] with = frames("mkv"), without = frames("");
        // Frame 50 must differ in more than 100 pixels while the cue shows, and frame 137 in fewer
        // than 10 once it is gone.
        assertTrue(differing(with, without, 50) > 100);
        assertTrue(differing(with, without, 137) < 10);
    }

    /** Gray 320x180 frames of b.mkv played over 2.4 at 512 kbit/s with the subtitle of that loader ("" is Disabled). */
    private static byte[] frames(String loader) throws Exception {
        String[] pb = init(240, "b.mkv", 320, 180, loader);
        File f = File.createTempFile("played", ".ts");
        try (OutputStream out = new FileOutputStream(f)) {
            // The 512 stream's segments are written back to back into one .ts, which ffmpeg then
            // decodes as a single stream.
            for (byte[] segment : segments(pb[1] + "?q=512")) {
                out.write(segment);
            }
        }
        server.client(240).invoke("livePlaybackService", "closeLivePlayback", pb[0]);
        // -vsync 0 passes frames through without duplicating or dropping any, so a frame index
        // means the same picture in both playbacks; gray gives one byte per pixel.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", f.getPath(), "-vsync", "0", "-vf", "scale=320:180",
                "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] raw = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return raw;
    }

    /** How many pixels of that frame differ clearly. */
    private static int differing(byte[] a, byte[] b, int frame) {
        int n = 0;
        // Frame n spans 320 × 180 = 57,600 bytes starting at n × 57,600; frame 50 is bytes
        // 2,880,000 to 2,937,599.
        for (int i = frame * 320 * 180; i < (frame + 1) * 320 * 180; i++) {
            // & 255 reads the signed bytes as 0 to 255, and only a change above 40 counts.
            n += Math.abs((a[i] & 255) - (b[i] & 255)) > 40 ? 1 : 0;
        }
        return n;
    }

    /** Starts a live playback with the subtitle of that loader where the item offers one; gives its id and URL. */
    private static String[] init(int version, String name, int width, int height, String loader) throws Exception {
        SubtitleLoader.SubtitleInfo subtitle = null;
        File file = new File(server.videos, name);
        // as offered in the item's MediaInfo
        for (SubtitleLoader.SubtitleInfo s : SubtitleLoaderManager.getSubtitleInfo(file, false,
                Registry.get().getSubtitleStateManager().getSubtitleData(file.getPath()))) {
            // Keeps the last offered subtitle whose loader id equals the argument; if none
            // matches, no subtitle is sent.
            if (loader.equals(s.getLoaderId())) {
                subtitle = s;
            }
        }
        Object request;
        // Both request types allow 256 and 512 kbit/s, the two streams that the master playlists
        // list.
        Set<String> rates = new HashSet<>(Arrays.asList("256", "512"));
        if (version == 240) {
            // Version 240 has its own request and subtitle classes and sets the bitrates through
            // setAllowedBitratesLocal.
            com.galnelor.air.video.v0240.conversion.ConversionRequest r = new com.galnelor.air.video.v0240.conversion.ConversionRequest();
            r.setItemId(root + "/" + name);
            r.setAudioStream(1);
            r.setResolutionWidth(width);
            r.setResolutionHeight(height);
            r.setAllowedBitratesLocal(rates);
            r.setSubtitle(subtitle == null ? null : new com.galnelor.air.video.v0240.conversion.SubtitleInfo(subtitle));
            request = r;
        } else {
            // 2.0 reads it by wire name into its own request (which marks no fields)
            ConversionRequest r = new ConversionRequest();
            r.setItemId(root + "/" + name);
            r.setQuality(0.5f);
            r.setAudioStream(1);
            r.setResolutionWidth(width);
            r.setResolutionHeight(height);
            r.setAllowedBitrates(rates);
            r.setSubtitle(subtitle == null ? null : new SubtitleInfo(subtitle));
            request = r;
        }
        Object response = server.client(version).invoke("livePlaybackService", "initLivePlayback", request);
        // Read by reflection because the response class depends on the version; element 0 is the
        // playback id and element 1 the content URL.
        return new String[]{(String) response.getClass().getMethod("getPlaybackId").invoke(response),
                (String) response.getClass().getMethod("getContentURL").invoke(response)};
    }

    /** Reloads a media playlist until it ends, fetching each segment it lists once, in order. */
    static List<byte[]> segments(String playlist) throws Exception {
        List<byte[]> res = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Reloads every 200 ms. The 60 s deadline is checked only after the ENDLIST test, so a
        // playlist that ends on the last reload still passes.
        for (long until = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            String text = new String(get(playlist, 200), "UTF-8");
            // Every reload must be a media playlist, not a master.
            assertTrue(text, text.startsWith("#EXTM3U\n#EXT-X-TARGETDURATION:"));
            for (String line : lines(text)) {
                // Only URIs not seen on earlier reloads are fetched, resolved against the playlist
                // URL and in playlist order.
                if (seen.add(line)) {
                    res.add(get(new URL(new URL(playlist), line).toString(), 200));
                }
            }
            if (text.endsWith("#EXT-X-ENDLIST\n")) {
                return res;
            }
            assertTrue("playlist never ended", System.currentTimeMillis() < until);
        }
    }

    /** MPEG-TS segments, each where the one before ended, together covering the clip; the last may be empty. */
    static void assertCovers(List<byte[]> segments, double seconds) throws Exception {
        double start = -1;
        double end = -1;
        for (int i = 0; i < segments.size(); i++) {
            // An empty final segment is skipped unless it is the only one; an empty only segment
            // goes on to probe and fails there.
            if (segments.get(i).length == 0 && i == segments.size() - 1 && i > 0) {
                break;
            }
            double[] p = probe(segments.get(i));
            if (start < 0) {
                start = p[0];
            } else {
                // Each segment must start within 0.5 s of where the one before ended.
                assertEquals("segment " + i + " start", end, p[0], 0.5);
            }
            end = p[0] + p[1];
        }
        // For example, segments probed as (0, 2), (2, 2) and (4, 2) end at 6 from a start of 0,
        // which matches 6 seconds.
        assertEquals(seconds, end - start, 0.5);
    }

    /** ffprobe's start time and duration of an MPEG-TS. */
    static double[] probe(byte[] ts) throws Exception {
        File f = File.createTempFile("segment", ".ts");
        Files.write(f.toPath(), ts);
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,start_time,duration",
                "-of", "csv=p=0", f.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // With csv=p=0, ffprobe prints one line such as mpegts,1.400000,2.000000, giving format,
        // start and duration.
        String[] out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim().split(",");
        assertEquals(0, p.waitFor());
        assertEquals("mpegts", out[0]);
        // The temp file is removed only after the checks pass.
        f.delete();
        return new double[]{Double.parseDouble(out[1]), Double.parseDouble(out[2])};
    }

    static List<String> lines(String playlist) {
        // Keeps only URI lines and drops tags and blank lines.
        return Arrays.stream(playlist.split("\n")).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
    }

    static byte[] get(String url, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A segment ahead of the encoder can be slow to answer, so reads wait up to 60 s.
        c.setReadTimeout(60000);
        assertEquals(url, status, c.getResponseCode());
        // Error statuses carry any body on the error stream, which is null when there is none;
        // that case reads as an empty array.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }
}
