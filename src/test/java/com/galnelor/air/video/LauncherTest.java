/*
 * Runs the Launcher's command-line actions in a separate JVM against a temporary home that holds a
 * playlist library and video folders, and drives the started server through its RPC client. start
 * copies the clips, writes the library with ${videos} filled in and links the avconv stub. It then
 * launches the "start" action, finds the child's port through /proc, and writes folders.txt into
 * the config folder the server created. Tests that call the server share that one child process,
 * the port and the temp folders. stop ends the child and removes the link and user folder only
 * when start created them.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.client.Client;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.v0200.conversion.ConversionRequest;
import com.galnelor.air.video.v0240.itunes.ITunesPlaylist;
import com.galnelor.air.video.v0240.model.BrowseRequest;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Launcher in its own JVM with stubs/ on PATH (osascript) and HOME holding Music/iTunes/ with
 * common/itunes/library.xml; start gets /usr/local/bin/avconv (stubs/ffmpeg) and a folders.txt.
 */
public class LauncherTest {
    /**
     * Fixed paths outside the temp folder: avconv is linked to the ffmpeg stub at AVCONV, and the
     * server writes its config under USER, so stop has to clean both up.
     */
    private static final Path AVCONV = Paths.get("/usr/local/bin/avconv"), USER = Paths.get("/Users/someuser");
    private static File dir, home, videos;
    /**
     * Records whether start created these, so that stop never deletes a link or folder that was
     * there before the test.
     */
    private static boolean madeAvconv, madeUser;
    private static Process server;
    /**
     * Stays 0 until listeningPort finds the server socket; call builds every request URL from it.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("launcher").toFile();
        home = new File(dir, "home");
        videos = new File(dir, "videos");
        File disk = new File(dir, "disk"), itunes = new File(home, "Music/iTunes");
        itunes.mkdirs();
        videos.mkdir();
        disk.mkdir();
        Files.copy(CliServer.media("a.mp4").toPath(), new File(videos, "Clip A.mp4").toPath());
        Files.copy(CliServer.media("b.mkv").toPath(), new File(videos, "b.mkv").toPath());
        Files.copy(CliServer.media("a.mp4").toPath(), new File(disk, "d.mp4").toPath());
        // The ${videos} placeholder is replaced with the real videos path, so library tracks point
        // at the copied clips, such as b.mkv for item tunes/00000000000000B2.
        String xml = new String(LauncherTest.class.getResourceAsStream("common/itunes/library.xml").readAllBytes(), "UTF-8");
        Files.write(new File(itunes, "iTunes Library.xml").toPath(), xml.replace("${videos}", videos.getPath()).getBytes("UTF-8"));

        // Checked before launching, because the started server creates USER itself.
        madeUser = !Files.exists(USER);
        // NOFOLLOW_LINKS makes a dangling link left at AVCONV count as existing, so
        // createSymbolicLink is not attempted over it.
        if (!Files.exists(AVCONV, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(AVCONV, Paths.get("stubs/ffmpeg").toAbsolutePath());
            madeAvconv = true;
        }
        Initializer.init();
        server = launch("start", "start");
        // Polls every 200 ms for at most 300 tries (60 s), and stops early once a port is found or
        // the child has exited.
        for (int i = 0; i < 300 && port == 0 && server.isAlive(); i++) {
            Thread.sleep(200);
            port = listeningPort(server.pid());
        }
        assertTrue("server port", port > 0);
        // the start made its config folder
        File config = USER.resolve("Library/Application Support").toFile().listFiles(File::isDirectory)[0];
        // The folderIds disk and tunes become the ids browsed below, and the playlist id is the
        // one the tree test names Movies. Single quotes are swapped for double quotes to give
        // valid JSON.
        Files.write(new File(config, "folders.txt").toPath(), ("{'folders':["
                + "{'type':'DiskFolder','name':'Disk','id':'" + disk + "','folderId':'disk'},"
                + "{'type':'iTunesPlaylist','name':'Tunes','id':'1000000000000006','folderId':'tunes'}]}")
                .replace('\'', '"').getBytes("UTF-8"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            // destroy and then waitFor, so the child has exited before the stub link and folders
            // are removed.
            server.destroy();
            server.waitFor();
        }
        if (madeAvconv) {
            Files.delete(AVCONV);
        }
        if (madeUser && Files.exists(USER)) {
            // Sorting paths in reverse puts each entry before its parent directory, so every
            // directory is already empty when it is deleted.
            Files.walk(USER).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            // File.delete leaves /Users in place if it still has other entries.
            new File("/Users").delete();
        }
    }

    /** Launcher in a new JVM, writing to NAME.out and NAME.err in the test folder. */
    private static Process launch(String name, String... args) throws IOException {
        // The child runs with this JVM's java binary and classpath, with user.home set to the temp
        // home.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectOutput(new File(dir, name + ".out"))
                .redirectError(new File(dir, name + ".err"));
        // stubs/ goes first on PATH, so its osascript is found ahead of any system one.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("HOME", home.getPath());
        return builder.start();
    }

    private static String read(String path) throws IOException {
        File file = new File(dir, path);
        // A missing output file reads as "", so assertions on it fail on content rather than with
        // an exception.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** The server's port (45631 to 45671) among the listening TCP sockets the child holds, else 0. */
    private static int listeningPort(long pid) throws IOException {
        // Collects the link targets of all the child's open descriptors; for sockets these read
        // socket:[inode].
        String fds = "";
        for (File fd : new File("/proc/" + pid + "/fd").listFiles()) {
            try {
                // A descriptor that closes between listing and reading throws, and is skipped.
                fds += Files.readSymbolicLink(fd.toPath()) + " ";
            } catch (IOException closed) {
            }
        }
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                // Splitting on spaces and colons puts the local port in hex at f[2], the state at
                // f[5] and the inode at f[13]; 0A is the listening state. A local port of B253
                // gives 45651, which is inside the window. The header line fails the 0A test
                // before f[13] is read.
                String[] f = line.trim().split("[\\s:]+");
                if (f[5].equals("0A") && fds.contains("socket:[" + f[13] + "]") && Math.abs(Integer.parseInt(f[2], 16) - 45651) <= 20) {
                    return Integer.parseInt(f[2], 16);
                }
            }
        }
        return 0;
    }

    /**
     * Each call sends the same password's SHA-1 digest and its client version, which selects the
     * versioned service that answers.
     */
    private static Object call(int version, String service, String method, Object... params) throws Exception {
        return new Client().setRequestURL("http://127.0.0.1:" + port + "/service").setClientVersion(version)
                .setPasswordDigest(PasswordDigest.getSHA1("PASSWORD_PLACEHOLDER")).invoke(service, method, params);
    }

    private static List<String> ids(int version, String folderId) throws Exception {
        BrowseRequest request = new BrowseRequest();
        request.setFolderId(folderId);
        // Version 240 takes a BrowseRequest and older versions take the bare folder id; a null id
        // lists the root folders.
        Object content = call(version, "browseService", "getItems", version == 240 ? request : folderId);
        List<String> ids = new ArrayList<String>();
        // Items are read by reflection because each version answers with its own content class.
        for (Object item : (List<?>) content.getClass().getMethod("getItems").invoke(content)) {
            ids.add((String) item.getClass().getMethod("getItemId").invoke(item));
        }
        return ids;
    }

    @Test
    public void printsThePlaylistTree() throws Exception {
        // The exit code must be 0 and stdout must hold the tree as JSON; similar compares the
        // objects without regard to key order.
        assertEquals(0, launch("playlists", "getPlaylists").waitFor());
        String out = read("playlists.out");
        assertTrue(out, new JSONObject("{playlists:["
                + "{id:'1000000000000003',name:Shows,smart:false,itemCount:0,children:["
                + "{id:'1000000000000004',name:Favourites,smart:false,itemCount:1,children:[]}]},"
                + "{id:'1000000000000005',name:Recent,smart:true,itemCount:1,children:[]},"
                + "{id:'1000000000000006',name:Movies,smart:false,itemCount:3,children:[]}]}").similar(new JSONObject(out)));
    }

    @Test
    public void endsWithAnErrorWithoutAnAction() throws Exception {
        // With no arguments, the child must exit with 1, print nothing to stdout and report the
        // exception on stderr.
        assertEquals(1, launch("none").waitFor());
        assertEquals("", read("none.out"));
        assertTrue(read("none.err").contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void browsesDiskAndPlaylistFolders() throws Exception {
        for (int v : new int[]{200, 221, 240}) {
            // All three client versions must see the same ids: the root lists both configured
            // folders in file order, and disk lists only d.mp4.
            assertEquals(Arrays.asList("disk", "tunes"), ids(v, null));
            assertEquals(Arrays.asList("disk/d.mp4"), ids(v, "disk"));
            // The playlist's order is not asserted, so the ids are compared as sets; the message
            // names the version that failed.
            assertEquals("" + v, new HashSet<String>(Arrays.asList("tunes/00000000000000B2", "tunes/00000000000000A1")),
                    new HashSet<String>(ids(v, "tunes")));
        }
    }

    @Test
    public void anEntryThatFailsToParseLeavesFoldersTxtAsWritten() throws Exception {
        File config = USER.resolve("Library/Application Support").toFile().listFiles(File::isDirectory)[0];
        Path folders = new File(config, "folders.txt").toPath();
        byte[] good = Files.readAllBytes(folders);
        // The second entry has no name; the browse must still answer and leave the file exactly as
        // written.
        String broken = ("{'folders':[{'type':'DiskFolder','name':'New','id':'" + videos + "'},"
                + "{'type':'DiskFolder','id':'" + videos + "'}]}").replace('\'', '"');
        try {
            Files.write(folders, broken.getBytes("UTF-8"));
            ids(240, null);
            assertEquals(broken, new String(Files.readAllBytes(folders), "UTF-8"));
        } finally {
            // Restored in finally, because the other tests share this folders.txt.
            Files.write(folders, good);
        }
    }

    @Test
    public void listsWriteablePlaylistsAndAddsToKnownOnes() throws Exception {
        List<String> writeable = new ArrayList<String>();
        for (Object p : (List<?>) call(240, "iTunesService", "getWriteablePlaylists")) {
            writeable.add(((ITunesPlaylist) p).getName());
        }
        // Only Favourites and Movies are expected; the smart Recent and the parent Shows from the
        // tree are not in the answer.
        assertEquals(Arrays.asList("Favourites", "Movies"), writeable);
        call(240, "iTunesService", "addToITunes", "tunes/00000000000000B2", "1000000000000004");
        // An id the library lacks must add nothing, which the assertFalse below checks.
        call(240, "iTunesService", "addToITunes", "tunes/00000000000000B2", "FFFFFFFFFFFFFFFF");
        String added = read("home/Music/iTunes/added-tracks.txt");
        // Each added track is one line: the playlist id, a tab, then the file path, here b.mkv for
        // item B2.
        assertTrue(added, added.contains("1000000000000004\t" + new File(videos, "b.mkv") + "\n"));
        assertFalse(added, added.contains("FFFFFFFFFFFFFFFF"));
    }

    @Test
    public void addsAConvertedTrackToItsPlaylist() throws Exception {
        ConversionRequest request = new ConversionRequest();
        request.setItemId("tunes/00000000000000A1");
        request.setAudioStream(1);
        request.setQuality(0.5f);
        request.setResolutionWidth(160);
        request.setResolutionHeight(120);
        // convertItem answers OK before the conversion finishes, so the result is awaited in
        // added-tracks.txt.
        assertEquals("OK", call(200, "conversionService", "convertItem", request, false).toString());
        // The output lands beside its source as "Clip A - airvideo.m4v" and goes to the playlist
        // id named Movies in the tree.
        String line = "1000000000000006\t" + new File(videos, "Clip A - airvideo.m4v") + "\n";
        // Polls for up to 600 × 100 ms, that is 60 s.
        for (int i = 0; i < 600 && !read("home/Music/iTunes/added-tracks.txt").contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(read("home/Music/iTunes/added-tracks.txt").contains(line));
    }
}
