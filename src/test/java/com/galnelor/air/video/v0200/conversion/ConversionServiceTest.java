/*
 * Runs conversions against a shared CliServer and reads the outcome from the server's own state.
 * Requests go out through protocol clients, while queue order, ids and the running item are read
 * directly from Registry's ConversionQueue in this JVM. Finished files are measured with ffprobe.
 * Every test that queues work ends with waitIdle, so the next test finds an empty queue. until is
 * the shared polling loop, which fails with its label once its deadline passes.
 * queueResumesAfterRestart instead starts Cli in child JVMs and kills each child's process tree,
 * so the second start finds the queue the first one left.
 */
package com.galnelor.air.video.v0200.conversion;

import com.galnelor.air.connect.client.Client;
import com.galnelor.air.connect.serialization.TypeConverter;
import com.galnelor.air.video.Cli;
import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.conversion.ConversionQueue;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.FolderContent;
import com.galnelor.air.video.v0200.model.Item;
import com.galnelor.air.video.v0200.model.NestedItem;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * conversionService of the server Cli starts. The Client gets queue items without name and id
 * (the server writes them from computed getters only), so these are read from the server's queue.
 */
public class ConversionServiceTest {
    private static CliServer server;
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        server = CliServer.start();
        // The root id is the first item of the top-level listing and prefixes every item id below.
        root = rootId(server.client(200));
        // 60 s: converts long enough for the queue actions
        CliServer.ffmpeg("-stream_loop", "5", "-i", CliServer.media("a.mp4").getPath(), "-c", "copy", "-f", "mp4", file("long.mp4").getPath());
        // long2.mp4 and t.mp4 are copies, so tests can queue distinct files without touching
        // long.mp4 or a.mp4.
        Files.copy(file("long.mp4").toPath(), file("long2.mp4").toPath());
        Files.copy(file("a.mp4").toPath(), file("t.mp4").toPath());
    }

    @Test
    public void convertsTwoVideosOneAtATimeIntoPlayableItems() throws Exception {
        Client c200 = server.client(200);
        c200.invoke("browseService", "getNestedItem", root + "/b.mkv"); // probed before, as a client lists items
        assertEquals("OK", convert("a.mp4", true));
        // The version 240 client takes its own ConversionRequest class, so the request is
        // converted into it before sending.
        Object b = TypeConverter.convert(request(root + "/b.mkv"), com.galnelor.air.video.v0240.conversion.ConversionRequest.class);
        assertEquals("OK", server.client(240).invoke("conversionService", "convertItem", b, true).toString());
        // a.mp4 runs while b.mkv waits: only one item converts at a time.
        assertEquals(1, snapshot().getQueue().size());
        assertEquals("a.mp4", current());
        // Within 30 s, the running item must show a positive percentage and an ETA.
        until("progress", 30000, () -> {
            ConversionSnapshot.ConvertedItem i = snapshot().getConvertedItem();
            return i != null && i.getConversionState().getPercentDone() > 0 && i.getConversionState().getEta() != null;
        });
        waitIdle();
        // Outputs are named "<base> - airvideo.m4v" beside the source, and their durations match
        // the sources, 10 s and 6 s, within 0.5 s.
        assertEquals(10, duration(file("a - airvideo.m4v")), 0.5);
        assertEquals(6, duration(file("b - airvideo.m4v")), 0.5);
        String listed = "";
        for (Object o : ((FolderContent) c200.invoke("browseService", "getItems", root)).getItems()) {
            listed += ((Item) o).getItemId() + " of " + ((NestedItem) o).getOriginalItemId() + ", ";
        }
        // The listing shows each converted file as a nested item whose original is the source, and
        // a.mp4 no longer appears as an item of its own.
        assertTrue(listed, listed.contains(root + "/a - airvideo.m4v of " + root + "/a.mp4,")
                && listed.contains(root + "/b - airvideo.m4v of " + root + "/b.mkv,") && !listed.contains(root + "/a.mp4 of"));
    }

    @Test
    public void existingTargetNeedsOverwrite() throws Exception {
        Files.write(file("t - airvideo.m4v").toPath(), "old".getBytes());
        // Without overwrite an existing target is refused with TARGET_FILE_EXISTS and nothing
        // starts; with overwrite the three-byte file is replaced by a 10 s video.
        assertEquals("TARGET_FILE_EXISTS", convert("t.mp4", false));
        assertNull(snapshot().getConvertedItem());
        assertEquals("OK", convert("t.mp4", true));
        waitIdle();
        assertEquals(10, duration(file("t - airvideo.m4v")), 0.5);
    }

    @Test
    public void queuesAFileTheEncoderCannotProbe() throws Exception {
        // broken.avi is still accepted as OK, and the queue must then drain within waitIdle's 60
        // s.
        assertEquals("OK", convert("broken.avi", true));
        waitIdle();
    }

    @Test
    public void queueActionsShowInTheSnapshot() throws Exception {
        // long.mp4 starts running and the other three wait, in the order given.
        for (String name : new String[]{"long.mp4", "a.mp4", "b.mkv", "long2.mp4"}) {
            assertEquals("OK", convert(name, true));
        }
        assertTrue(call("pause").getConvertedItem().getConversionState().isPaused());
        assertFalse(call("resume").getConvertedItem().getConversionState().isPaused());
        // Traced queue: a.mp4, b.mkv, long2.mp4. A null target puts long2.mp4 first, and moving
        // a.mp4 relative to b.mkv then places it after b.mkv.
        call("move", id("long2.mp4"), null);
        assertEquals(3, call("move", id("a.mp4"), id("b.mkv")).getQueue().size());
        assertEquals(List.of("long2.mp4", "b.mkv", "a.mp4"), names());
        // remove takes b.mkv out, leaving long2.mp4 and a.mp4.
        assertEquals(2, call("remove", id("b.mkv")).getQueue().size());
        assertEquals(List.of("long2.mp4", "a.mp4"), names());

        // stop(false) ends the encoder and deletes its output, stop(true) keeps what was made
        assertEquals(2, stopWhenProgressing("long.mp4", false).getQueue().size());
        assertFalse(file("long - airvideo.m4v").exists());
        // No descendant process of this JVM still names long.mp4, so its encoder has ended.
        assertFalse(encoders(ProcessHandle.current()).contains("long.mp4"));
        // long2.mp4 starts next and is stopped with keep, leaving a partial output that is checked
        // below to be shorter than 50 s.
        stopWhenProgressing("long2.mp4", true);
        // a.mp4 is now running with nothing waiting. stop(false) returns a snapshot that still
        // shows it as running, and its output is deleted.
        assertEquals(0, call("clearQueue").getQueue().size());
        assertNotNull(call("stop", false).getConvertedItem());
        waitIdle();
        assertFalse(file("a - airvideo.m4v").exists());
        assertTrue(duration(file("long2 - airvideo.m4v")) < 50);
    }

    /** The encoder holds while paused, goes on after resume, and a stop while paused ends it. */
    @Test
    public void pauseHoldsTheEncoder() throws Exception {
        Files.copy(file("long.mp4").toPath(), file("p.mp4").toPath());
        File out = file("p - airvideo.m4v");
        assertEquals("OK", convert("p.mp4", true));
        // Waits for output to appear before pausing, so the size checks compare real growth.
        until("output", 20000, () -> out.length() > 0);
        call("pause");
        // 2.5 s after the pause the size is taken, and it must not change over the next 2 s.
        Thread.sleep(2500);
        long size = out.length();
        Thread.sleep(2000);
        assertEquals(size, out.length());
        call("resume");
        until("grows", 10000, () -> out.length() > size);
        call("pause");
        Thread.sleep(2500);
        // A stop while paused must still end the encoder: within 10 s, no process may have /p.mp4
        // in its command line.
        call("stop", false);
        until("encoder ended", 10000, () -> ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains("/p.mp4")));
        waitIdle();
    }

    @Test
    public void queueResumesAfterRestart() throws Exception {
        // Both child servers use this same home, where the second finds the queue the first left.
        File dir = Files.createTempDirectory("restart").toFile(), home = new File(dir, "home"), videos = new File(dir, "videos");
        videos.mkdirs();
        for (String name : new String[]{"long.mp4", "a.mp4"}) {
            Files.copy(file(name).toPath(), new File(videos, name).toPath());
        }
        File props = new File(dir, "server.properties");
        // ServerSocket(0) picks a free port for the properties; both resources close at the end of
        // the try, before the child binds that port.
        try (ServerSocket free = new ServerSocket(0); Writer w = new FileWriter(props)) {
            // server.port must stay on the first line, because client() reads the port from line
            // one.
            w.write("server.port=" + free.getLocalPort() + "\npath.ffmpeg=" + new File("stubs/ffmpeg").getAbsolutePath()
                    + "\nsubtitles.encoding=UTF-8\nfolders=Videos:" + videos + "\n");
        }
        Process first = cli(props, home);
        try {
            Client c = client(first, props);
            for (String name : new String[]{"long.mp4", "a.mp4"}) {
                // false is the overwrite flag; both requests go to the first child, so long.mp4
                // runs and a.mp4 waits.
                assertEquals("OK", c.invoke("conversionService", "convertItem", request(rootId(c) + "/" + name), false).toString());
            }
        } finally {
            // Kills the process tree in finally, so the queue is left as it stood.
            kill(first);
        }
        Process second = cli(props, home);
        try {
            Client c = client(second, props);
            // Within 20 s the second child must run an encoder for the queue head long.mp4, while
            // a.mp4 still waits.
            until("head restarted", 20000, () -> encoders(second.toHandle()).contains("long.mp4"));
            ConversionSnapshot s = (ConversionSnapshot) c.invoke("conversionService", "getConversionSnapshot");
            assertNotNull(s.getConvertedItem());
            assertEquals(1, s.getQueue().size());
        } finally {
            kill(second);
        }
    }

    private static File file(String name) {
        return new File(server.videos, name);
    }

    private static ConversionRequest request(String itemId) {
        ConversionRequest r = new ConversionRequest();
        r.setItemId(itemId);
        r.setQuality(0.5f);
        r.setAudioStream(1);
        r.setResolutionWidth(320);
        r.setResolutionHeight(240);
        return r;
    }

    private static String convert(String name, boolean overwrite) throws Exception {
        return server.client(200).invoke("conversionService", "convertItem", request(root + "/" + name), overwrite).toString();
    }

    private static ConversionSnapshot call(String method, Object... params) throws Exception {
        // Every queue action and snapshot goes through the version 200 client.
        return (ConversionSnapshot) server.client(200).invoke("conversionService", method, params);
    }

    private static ConversionSnapshot snapshot() throws Exception {
        return call("getConversionSnapshot");
    }

    /** File name of the running item, "" when none runs. */
    private static String current() {
        ConversionQueue.QueueItem i = Registry.get().getConversionQueue().getCurrentItem();
        return i == null ? "" : new File(i.getConversionInfo().getInputPath()).getName();
    }

    /** File names of the waiting items. */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (ConversionQueue.QueueItem i : Registry.get().getConversionQueue().getQueuedItems()) {
            names.add(new File(i.getConversionInfo().getInputPath()).getName());
        }
        return names;
    }

    private static String id(String name) {
        // Finds the id by the name's position among the waiting items; if the name is absent,
        // indexOf gives -1 and get throws.
        return Registry.get().getConversionQueue().getQueuedItems().get(names().indexOf(name)).getId();
    }

    /** Stops the running item once it shows progress, returns stop's snapshot. */
    private static ConversionSnapshot stopWhenProgressing(String name, boolean keep) throws Exception {
        // The named item must be running now. Waits for progress above 0, stops it, then waits
        // until another item or nothing runs.
        assertEquals(name, current());
        until("progress", 20000, () -> snapshot().getConvertedItem().getConversionState().getPercentDone() > 0);
        ConversionSnapshot s = call("stop", keep);
        until("stopped", 10000, () -> !current().equals(name));
        return s;
    }

    private static void waitIdle() throws Exception {
        until("idle", 60000, () -> {
            ConversionSnapshot s = snapshot(); // one snapshot: between two, the next item may start
            return s.getConvertedItem() == null && s.getQueue().isEmpty();
        });
    }

    private static void until(String what, long ms, Callable<Boolean> condition) throws Exception {
        // Checks the condition, then the deadline, then sleeps 50 ms. A condition that throws ends
        // the wait with that exception.
        for (long end = System.currentTimeMillis() + ms; !condition.call(); Thread.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    /** Command lines of the processes below p. */
    private static String encoders(ProcessHandle p) {
        // Joins all descendant command lines without separators; callers only search the result
        // with contains.
        return p.descendants().map(h -> h.info().commandLine().orElse("")).reduce("", String::concat);
    }

    private static String rootId(Client c) throws Exception {
        // The null is cast to Object, so it goes out as one null parameter rather than as a null
        // varargs array.
        return ((Item) ((FolderContent) c.invoke("browseService", "getItems", (Object) null)).getItems().get(0)).getItemId();
    }

    /** Seconds of the file as ffprobe reads it. */
    private static double duration(File f) throws Exception {
        // ffprobe prints only the format duration, as a bare number.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // Requires exit code 0; the failure message carries the file and ffprobe's output.
        assertEquals(f + ": " + out, 0, p.waitFor());
        return Double.parseDouble(out);
    }

    /** Cli in a new JVM with this user.home. */
    private static Process cli(File props, File home) throws Exception {
        // Uses the same JDK and class path as the tests, with stdout and stderr appended to
        // home.log beside the home folder.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
                System.getProperty("java.class.path"), Cli.class.getName(), props.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home + ".log"))).start();
    }

    /** A client of the child's server once it lists its folder. */
    private static Client client(Process p, File props) throws Exception {
        // The port is the value after "=" on the first properties line.
        String port = Files.readAllLines(props.toPath()).get(0).split("=")[1];
        Client c = new Client().setRequestURL("http://127.0.0.1:" + port + "/service").setClientVersion(200);
        until("server up", 30000, () -> {
            // Fails at once if the child has died, instead of waiting for the deadline.
            assertTrue(p.isAlive());
            try {
                // The server counts as up once the root listing is non-empty; any exception while
                // it starts counts as not yet.
                return !((FolderContent) c.invoke("browseService", "getItems", (Object) null)).getItems().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        return c;
    }

    private static void kill(Process p) throws InterruptedException {
        // Descendants are killed while the child still lives; once it dies they would no longer be
        // found below it.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        // Waits for the exit, so a following start does not overlap this process.
        p.waitFor();
    }
}
