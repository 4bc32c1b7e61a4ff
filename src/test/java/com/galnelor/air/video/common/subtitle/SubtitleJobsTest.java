/*
 * Starts one server through CliServer, writes subtitle files beside its videos and opens a socket
 * to the SubtitleServer once it has a port; all tests share that server, socket and root id.
 * Choices are read through the browse service for client versions 221 and 240, with both browse
 * calls required to agree. For overlays a chosen SubtitleInfo is tied to a conversion id by
 * conversionBegin, the socket is asked for the image at a timestamp, and the reply is compared
 * with one drawn by a renderer; conversionEnd runs in finally. Two tests load files directly
 * through SubtitleLoaderManager instead of through the server.
 */
package com.galnelor.air.video.common.subtitle;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoaderManager;
import com.galnelor.air.video.common.subtitle.renderer.SubtitleRenderer;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.conversion.SubtitleInfo;
import com.galnelor.air.video.v0240.info.MediaInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Subtitle jobs through the server started by Cli with subtitles.encoding=ISO-8859-1, a font and a
 * font size: the choices listed in item details, and the overlays the SubtitleServer sends for the
 * choice a client passes back. a.mp4 has Latin-1 a.srt, a.ass, a.sub and a two-language a.smi beside
 * it; b.mkv has an English SRT track (Hello 1-3 s, World 4-5 s).
 */
public class SubtitleJobsTest {
    /** Client-side shape of a video item, since the server's own items keep no detail they read. */
    @Serializable(name = "air.video.VideoItem", deserializeVersions = {221, 240})
    public static class Video {
        // Kept as Object so the version 221 and 240 SubtitleInfo classes are both read by
        // reflection.
        @Serialized Object detail;
    }

    static CliServer server;
    static String root;
    static Socket socket;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start("subtitles.encoding=ISO-8859-1", "subtitles.font=DejaVu Serif", "subtitles.fontsize=150");
        ClassRegistry.getInstance().registerClass(Video.class);
        // Item ids under the videos folder start with the SHA-1 of its path plus "/", e.g. root +
        // "a.mp4".
        root = PasswordDigest.getSHA1noSalt(server.videos.getAbsolutePath()) + "/";
        // Every a.* file has the same timing: a first cue from 1 s to 4 s and Bye from 10 s, so
        // one table of timestamps fits all formats.
        String ass = "[Script Info]\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, Bold, Italic, Underline\n"
                + "Style: Default,Arial,20,0,0,0\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.00,0:00:04.00,Default,,0,0,0,,Café ass\n"
                + "Dialogue: 0,0:00:10.00,0:00:12.00,Default,,0,0,0,,Bye\n";
        String smi = "<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\n.ENCC { Name: English; lang: en-US; }\n"
                + ".FRCC { Name: French; lang: fr-FR; }\n--></STYLE></HEAD><BODY>\n"
                + "<SYNC Start=1000><P Class=ENCC>Café en<P Class=FRCC>Café fr\n<SYNC Start=4000><P Class=ENCC>&nbsp;\n"
                + "<SYNC Start=10000><P Class=ENCC>Bye\n</BODY></SAMI>\n";
        // write encodes in ISO-8859-1, so é is the single byte 0xE9 and decodes correctly only
        // through subtitles.encoding=ISO-8859-1.
        write("a.srt", "1\n00:00:01,000 --> 00:00:04,000\nCafé srt\n\n2\n00:00:10,000 --> 00:00:12,000\nBye\n");
        write("a.ass", ass);
        write("a.sub", "{25}{100}Café sub\n{250}{300}Bye\n");
        write("a.smi", smi);
        // An SRT in a subs folder beside the video is listed as a separate choice.
        new File(server.videos, "subs").mkdir();
        write("subs/a.srt", "1\n00:00:01,000 --> 00:00:04,000\nCafé subs\n");
        // The port stays -1 until the SubtitleServer is listening; this waits up to 5 s (100 × 50
        // ms).
        for (int i = 0; i < 100 && Registry.get().getSubtitleServer().getPort() == -1; i++) Thread.sleep(50);
        socket = new Socket("localhost", Registry.get().getSubtitleServer().getPort());
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(server.videos, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The subtitle choices in a video's details, through getItemsWithDetail and getNestedItem. */
    private static List<?> subtitles(int version, String name) throws Exception {
        Object nested = ((Video) server.client(version).invoke("browseService", "getNestedItem", root + name)).detail;
        Object detail = null;
        // If all ten calls come back empty, detail stays null and the getter call below throws.
        for (int i = 0; i < 10 && detail == null; i++) {   // a call returns what loaded in its time limit
            List<?> items = (List<?>) server.client(version).invoke("browseService", "getItemsWithDetail",
                    new ArrayList<String>(Arrays.asList(root + name)));
            detail = items.isEmpty() ? null : ((Video) items.get(0)).detail;
        }
        List<?> subs = (List<?>) get(detail, "getSubtitles");
        // Both browse calls must list the same choices in the same order.
        assertEquals(describe(subs), describe((List<?>) get(nested, "getSubtitles")));
        return subs;
    }

    private static Object get(Object o, String getter) throws Exception {
        return o.getClass().getMethod(getter).invoke(o);
    }

    /** loaderId, language, loaderData and path of each choice (v0221 or v0240 SubtitleInfo). */
    private static List<String> describe(List<?> subs) throws Exception {
        List<String> res = new ArrayList<String>();
        for (Object s : subs) {
            String path = (String) get(s, "getPath");
            // Paths are made relative to the videos folder, so a.srt prints instead of an absolute
            // path, and a missing path prints as null.
            res.add(get(s, "getLoaderId") + " " + get(s, "getLanguage") + " " + get(s, "getLoaderData") + " "
                    + (path == null ? null : server.videos.toPath().relativize(new File(path).toPath())));
        }
        return res;
    }

    @Test
    public void detailsListTheSubtitlesFound() throws Exception {
        for (int version : new int[]{221, 240}) {
            // The first choice is the disabled one with an empty loader id, and the SAMI file
            // gives one choice per class, named by the class's Name.
            assertEquals(Arrays.asList(" Disabled null null", "srt null null a.srt", "srt null null subs/a.srt",
                    "ssa null null a.ass", "sub null null a.sub", "sami English English a.smi", "sami French French a.smi"),
                    describe(subtitles(version, "a.mp4")));
            assertEquals(Arrays.asList(" Disabled null null", "mkv English 3 b.mkv"), describe(subtitles(version, "b.mkv")));
        }
    }

    /** Asks the SubtitleServer as the encoder does; gives validUntil, then the overlay's size and hash or null. */
    private static Object[] overlay(String id, int timestamp) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Request: id length, UTF-8 id bytes, frame width 640, height 360, timestamp in ms; reply:
        // validUntil, a flag, and when it is nonzero left, top, width, height and width × height ×
        // 4 ABGR bytes.
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeInt(640);
        out.writeInt(360);
        out.writeInt(timestamp);
        out.flush();
        int until = in.readInt();
        if (in.readInt() == 0) {
            return new Object[]{until, null};
        }
        int left = in.readInt(), top = in.readInt(), width = in.readInt(), height = in.readInt();
        byte[] abgr = new byte[width * height * 4];
        in.readFully(abgr);
        // The overlay is centred and sits 4 px above the bottom: a 200 × 50 image gives left 220
        // and top 306.
        assertEquals(320 - width / 2, left);
        assertEquals(360 - height - 4, top);
        // Size plus pixel hash stands for the image, so it can be compared with render's result.
        return new Object[]{until, width + "x" + height + "#" + Arrays.hashCode(abgr)};
    }

    private static String render(SubtitleRenderer renderer, String text) {
        // Wrap width 640 matches the frame width sent in overlay requests.
        BufferedImage image = renderer.renderSubtitle(Arrays.asList(new AttributedString(text)), 640);
        return image.getWidth() + "x" + image.getHeight()
                + "#" + Arrays.hashCode(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
    }

    private static String render(String text) {
        return render(Registry.get().getSubtitleRenderer(), text);
    }

    @Test
    public void overlaysOfTheChosenSubtitleAtACueAndNoneBetweenCues() throws Exception {
        List<Object> chosen = new ArrayList<Object>(subtitles(240, "a.mp4"));
        // Leaves, in order, Disabled, a.srt, a.ass, a.sub, SAMI English and SAMI French, and the
        // b.mkv track is added last, matching texts.
        chosen.remove(2);   // subs/a.srt
        chosen.addAll(subtitles(240, "b.mkv").subList(1, 2));
        String[] texts = {null, "Café srt", "Café ass", "Café sub", "Café en", "Café fr", "Hello"};
        int max = Integer.MAX_VALUE;
        // E.g. for a.srt, at 6000 ms nothing shows and the reply holds until Bye at 10000; at 2000
        // Café srt shows until 4000; the French SAMI class has no later cue, so its gap holds to
        // MAX_VALUE. The 30 ms tolerance covers the MKV's 23 ms shift.
        int[] until = {max, 4000, 4000, 4000, 3900, 3900, 4000}, gap = {6000, 6000, 6000, 6000, 6000, 6000, 500};
        int[] gapUntil = {max, 10000, 10000, 10000, 10000, max, 1000};
        for (int i = 0; i < texts.length; i++) {
            ConversionRequest request = new ConversionRequest();
            request.setSubtitle((SubtitleInfo) chosen.get(i));
            String path = new File(server.videos, i < 6 ? "a.mp4" : "b.mkv").getPath();
            // Ties id "c" + i to the file and choice; the socket request must use the same id.
            Registry.get().getSubtitleStateManager().conversionBegin("c" + i, path, request.getSubtitle());
            try {
                Object[] got = overlay("c" + i, gap[i]);   // the MKV's cues are 23 ms late, as ffmpeg muxed them
                assertNull(texts[i], got[1]);
                assertEquals(texts[i], gapUntil[i], (Integer) got[0], 30);
                got = overlay("c" + i, 2000);
                assertEquals(texts[i], texts[i] == null ? null : render(texts[i]), got[1]);
                assertEquals(texts[i], until[i], (Integer) got[0], 30);
            } finally {
                Registry.get().getSubtitleStateManager().conversionEnd("c" + i);
            }
        }
    }

    private static int height(String overlay) {
        // Takes H out of "WxH#hash".
        return Integer.parseInt(overlay.replaceAll("^\\d+x(\\d+)#.*", "$1"));
    }

    /** Cli sets no preferred languages and leaves embedded subtitles on when none matches. */
    @Test
    public void automaticChoiceIsDrawnWithTheFontAndSizeFromCli() throws Exception {
        SubtitleStateManager manager = Registry.get().getSubtitleStateManager();
        // A null choice leaves the pick to the manager; the asserts show a.mp4 gets its SRT and
        // b.mkv its embedded track.
        manager.conversionBegin("auto-a", new File(server.videos, "a.mp4").getPath(), null);
        manager.conversionBegin("auto-b", new File(server.videos, "b.mkv").getPath(), null);
        try {
            // Set to the font and size passed to Cli, so equal images show those options reached
            // the server's renderer.
            SubtitleRenderer renderer = new SubtitleRenderer();
            renderer.setFontFamilyName("DejaVu Serif");
            renderer.setFontSize(150);
            String overlay = (String) overlay("auto-a", 2000)[1];
            assertEquals(render(renderer, "Café srt"), overlay);
            assertEquals(render(renderer, "Hello"), overlay("auto-b", 2000)[1]);
            // Controls: size 100 must draw more than 5 px lower and another family a different
            // image, so the match above isn't by chance.
            renderer.setFontSize(100);
            assertTrue(height(overlay) > height(render(renderer, "Café srt")) + 5);
            renderer.setFontFamilyName("DejaVu Sans");
            renderer.setFontSize(150);
            assertNotEquals(render(renderer, "Café srt"), overlay);
        } finally {
            manager.conversionEnd("auto-a");
            manager.conversionEnd("auto-b");
        }
    }

    @Test
    public void byteOrderMarkKeepsTheFirstCue() throws Exception {
        // Each file begins with a byte order mark written in UTF-8; the first cue must still be
        // read.
        String[][] files = {{"srt", "\uFEFF1\n00:00:01,000 --> 00:00:04,000\nFirst\n"}, {"sub", "\uFEFF{25}{100}First\n"}};
        for (String[] typeAndText : files) {
            File file = new File(server.dir, "bom." + typeAndText[0]);
            Files.write(file.toPath(), typeAndText[1].getBytes(StandardCharsets.UTF_8));
            // At 25 frames per second the SUB frames {25}{100} give 1 s to 4 s, so time 2 falls
            // inside either file's cue.
            Subtitles subs = SubtitleLoaderManager.loadSubtitles(new SubtitleLoader.SubtitleInfo(typeAndText[0], file.getPath(), null, null),
                    new SubtitleLoader.SubtitleData(25, "UTF-8", new ArrayList<Language>()));
            assertEquals(typeAndText[0], 1, subs.getSubtitleForTime(2).getLines().size());
        }
    }

    /** b.mkv with the BlockDuration after Hello's block made a Void element of the same size; after World (4-5 s) nothing changes. */
    @Test
    public void mkvBlockWithoutDurationIsShown() throws Exception {
        byte[] mkv = Files.readAllBytes(new File(server.videos, "b.mkv").toPath());
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset, and +5 steps past
        // Hello onto the 0x9B byte.
        int at = new String(mkv, StandardCharsets.ISO_8859_1).indexOf("Hello\u009B") + 5;
        // Greater than 4 only when indexOf found the text instead of returning -1.
        assertTrue(at > 4);
        mkv[at] = (byte) 0xEC;
        File file = new File(server.dir, "noduration.mkv");
        Files.write(file.toPath(), mkv);
        Subtitles subs = SubtitleLoaderManager.loadSubtitles(new SubtitleLoader.SubtitleInfo("mkv", file.getPath(), 3, null),
                new SubtitleLoader.SubtitleData(25, "UTF-8", new ArrayList<Language>()));
        assertEquals(1, subs.getSubtitleForTime(2).getLines().size());
        // At 5.5 s, past World's end, the reply stays valid beyond 6 s.
        assertTrue(subs.getSubtitleForTime(5.5).getValidUntilTime() > 6);
        subs.close();
    }
}
