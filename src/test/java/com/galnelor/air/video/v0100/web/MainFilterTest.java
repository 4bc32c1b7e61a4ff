/*
 * Drives the 1.x clients' JSON API with plain HTTP GETs against a CliServer started with the
 * password secret. Each request carries password or passwordDigest, an action and numbered
 * argumentN parameters. call builds that query with URL-encoded arguments and parses the reply as
 * JSON, while get returns the raw body. The tests share the server's videos folder, and copy
 * places their files under separate subfolders (list, q, e), so the listings of one test are not
 * disturbed by files from another.
 */
package com.galnelor.air.video.v0100.web;

import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.v0100.model.Folder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The 1.x clients' JSON API on every other path, through the server started by Cli. */
public class MainFilterTest {
    private static CliServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start("password=secret");
    }

    private static String get(String query) throws Exception {
        // server.url resolves a path on the running server; the body is read whole as UTF-8.
        try (InputStream in = new URL(server.url("/?" + query)).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static JSONObject call(String action, String... args) throws Exception {
        String q = "password=secret&action=" + action;
        for (int i = 0; i < args.length; i++) {
            // Arguments are numbered from 1: argument1, argument2 and so on.
            q += "&argument" + (i + 1) + "=" + URLEncoder.encode(args[i], "UTF-8");
        }
        return new JSONObject(get(q));
    }

    /**
     * Copies a media sample into the videos folder under the relative path to, creating parent
     * folders first.
     */
    private static File copy(String name, String to) throws Exception {
        File f = new File(server.videos, to);
        f.getParentFile().mkdirs();
        Files.copy(CliServer.media(name).toPath(), f.toPath());
        return f;
    }

    @Test
    public void versionAndPasswordRules() throws Exception {
        // With no parameters the server answers with a non-empty body that is not JSON.
        String banner = get("");
        assertFalse(banner.isEmpty() || banner.startsWith("{"));
        // Only versions between 1.9 and 2.2 pass in these probes; requests with no version also
        // pass, as every call() below shows.
        assertEquals("{\"serverVersion\":\"serverTooOld\"}", get("version=2.2&password=secret&action=getVersion"));
        assertEquals("{\"serverVersion\":\"clientTooOld\"}", get("version=1.9&password=secret&action=getVersion"));
        assertEquals("1", get("version=2.0&password=secret&action=getVersion"));
        // The digest form also authenticates: the SHA-1 of the password takes the place of the
        // plain password.
        assertEquals("1", get("version=2.1&passwordDigest=" + PasswordDigest.getSHA1("secret") + "&action=getVersion"));
        assertEquals("{\"wrongPassword\":true}", get("password=wrong&action=getVersion"));
        // A missing password is handled like a wrong one, and the stream action is checked too.
        assertEquals("{\"wrongPassword\":true}", get("action=getVersion"));
        assertEquals("{\"wrongPassword\":true}", get("action=stream&argument1=Videos/a.mp4"));
        // An unknown action still gives a readable JSON body, carrying an exception key.
        assertTrue(call("noSuchAction").has("exception"));
    }

    @Test
    public void folderList() throws Exception {
        // Listing "/" returns the configured root folders; here there is one, named Videos.
        JSONArray roots = call("folderList", "/").getJSONArray("result");
        assertEquals(1, roots.length());
        assertEquals("Videos", roots.getJSONObject(0).getString("name"));
        assertEquals("folder", roots.getJSONObject(0).getString("type"));

        copy("a.mp4", "list/a.mp4");
        copy("b.mkv", "list/inner/b.mkv");
        // Child ids are the parent id plus a slash and the name.
        String id = roots.getJSONObject(0).getString("id") + "/list";
        JSONArray items = call("folderList", id).getJSONArray("result");
        assertEquals(2, items.length());
        // In this listing the subfolder comes first, then a.mp4.
        JSONObject inner = items.getJSONObject(0), a = items.getJSONObject(1);
        assertEquals(id + "/inner", inner.getString("id"));
        // itemCount is 1 for the single file inside inner.
        assertEquals(1, inner.getInt("itemCount"));
        assertEquals(id + "/a.mp4", a.getString("id"));
        assertEquals("file", a.getString("type"));
        assertEquals(CliServer.media("a.mp4").length(), a.getLong("size"));
        assertTrue(a.getBoolean("playable"));
        assertFalse(a.getBoolean("converted"));
        // b.mkv, the only item in inner, is reported as not playable, while a.mp4 above is
        // playable.
        assertFalse(call("folderList", id + "/inner").getJSONArray("result").getJSONObject(0).getBoolean("playable"));
    }

    @Test
    public void streamWithRanges() throws Exception {
        byte[] bytes = Files.readAllBytes(CliServer.media("a.mp4").toPath());
        String url = server.url("/?password=secret&action=stream&argument1=Videos/a.mp4");
        try (InputStream in = new URL(url).openStream()) {
            // Without Range the whole file comes back.
            assertArrayEquals(bytes, in.readAllBytes());
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Bytes 10 through 19 inclusive are ten bytes, expected with status 206 and equal to the
        // same slice of the source file.
        c.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            byte[] part = new byte[10];
            System.arraycopy(bytes, 10, part, 0, 10);
            assertArrayEquals(part, in.readAllBytes());
        }
    }

    /**
     * Name of the waiting item at that position in a conversion snapshot's queue.
     */
    private static String queued(JSONObject snapshot, int index) {
        return snapshot.getJSONObject("result").getJSONArray("queue").getJSONObject(index).getString("name");
    }

    /**
     * Queue id of the first waiting item with that name, or null if there is none.
     */
    private static String idOf(JSONObject snapshot, String name) {
        JSONArray q = snapshot.getJSONObject("result").getJSONArray("queue");
        for (int i = 0; i < q.length(); i++) {
            if (q.getJSONObject(i).getString("name").equals(name)) {
                return q.getJSONObject(i).getString("id");
            }
        }
        return null;
    }

    @Test
    public void convertAndQueue() throws Exception {
        File q = copy("a.mp4", "q/c.mp4").getParentFile();
        // stream_loop 5 plays a.mp4 six times into long.mp4, so its conversion runs long enough
        // for the queue actions below.
        CliServer.ffmpeg("-stream_loop", "5", "-i", CliServer.media("a.mp4").getPath(), "-c", "copy",
                new File(q, "long.mp4").getPath());
        copy("b.mkv", "q/d.mkv");
        // The first convert gets an empty result object and becomes the running item, while c.mp4
        // and d.mkv wait.
        assertEquals("{}", call("convert", "Videos/q/long.mp4").get("result").toString());
        call("convert", "Videos/q/c.mp4");
        call("convert", "Videos/q/d.mkv");
        // Asking to convert c.mp4 again while it waits is answered with an error.
        assertTrue(call("convert", "Videos/q/c.mp4").getJSONObject("result").has("error"));

        JSONObject s = call("conversionQueue");
        assertEquals("long.mp4", s.getJSONObject("result").getJSONObject("convertedItem").getJSONObject("item").getString("name"));
        assertEquals("c.mp4", queued(s, 0));
        // conversionMove with only an id brings d.mkv to the front, ahead of c.mp4.
        s = call("conversionMove", idOf(s, "d.mkv"));
        assertEquals("d.mkv", queued(s, 0));
        assertEquals("c.mp4", queued(s, 1));
        s = call("conversionRemove", idOf(s, "d.mkv"));
        assertEquals(1, s.getJSONObject("result").getJSONArray("queue").length());
        assertEquals("c.mp4", queued(s, 0));

        // JSON pointer into the running item's state; pause and resume each return the new
        // snapshot.
        String paused = "/result/convertedItem/conversionState/paused";
        assertEquals(true, call("conversionPause").query(paused));
        assertEquals(false, call("conversionResume").query(paused));

        // Clearing removes only the waiting items; the running conversion stays.
        s = call("conversionQueueClear");
        assertEquals(0, s.getJSONObject("result").getJSONArray("queue").length());
        assertTrue(s.getJSONObject("result").has("convertedItem"));

        // false discards the output, so once nothing is running, no converted file of long.mp4 may
        // exist.
        call("conversionStop", "false");
        // Polls every 200 ms for up to 20 s until no item is running.
        long end = System.currentTimeMillis() + 20000;
        while (call("conversionQueue").getJSONObject("result").has("convertedItem")) {
            assertTrue("stopped in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertFalse(new File(Folder.getConvertedLocation(new File(q, "long.mp4").getPath())).exists());
    }

    @Test
    public void convertOntoExistingTargetThenDeleteIt() throws Exception {
        File original = copy("a.mp4", "e/e.mp4");
        File converted = new File(Folder.getConvertedLocation(original.getPath()));
        // Places a file at the converted location first, so convert asks for overwrite
        // confirmation instead of queueing.
        Files.copy(original.toPath(), converted.toPath());
        assertTrue(call("convert", "Videos/e/e.mp4").getJSONObject("result").getBoolean("overwriteConfirmation"));

        // deleteFile removes the converted file through its id and leaves the original in place.
        assertEquals("{}", call("deleteFile", "Videos/e/" + converted.getName()).get("result").toString());
        assertFalse(converted.exists());
        assertTrue(original.exists());
    }

    @Test
    public void fileInAMissingFolderIsStillFound() throws Exception {
        // Deleting a file whose folder does not exist still returns an empty result.
        assertEquals("{}", call("deleteFile", "Videos/gone/x.mp4").get("result").toString());
    }

    @Test
    public void writeablePlaylistsOnLinuxIsEmptyAndAddTrackWritesNothing() throws Exception {
        // No writeable playlists are reported, and addTrack returns an empty body rather than
        // JSON.
        assertEquals(0, call("writeablePlaylists").getJSONArray("result").length());
        assertEquals("", get("password=secret&action=addTrack&argument1=Videos%2Fa.mp4&argument2="));
    }
}
