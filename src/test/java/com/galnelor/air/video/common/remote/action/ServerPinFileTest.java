/*
 * Builds a server by hand instead of through CliServer: a temp config folder holding a serverPin
 * file, a Linux Registry on that folder made current, then the server manager, the registry's
 * initialized call and the action manager, in that order. Tests run by name and share the static
 * tracker. a_ checks the pin is read from the file without asking the tracker, b_ runs Test.main
 * in this JVM with stdout captured, and c_ runs ConnectionCheck.main as a child JVM, stepping it
 * with newlines while the tracker is stopped and started.
 */
package com.galnelor.air.video.common.remote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnelor.air.remote.tracker.TrackerStub;
import com.galnelor.air.video.Initializer;
import com.galnelor.air.video.common.registry.Registry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A server with a config folder (as the desktop app builds it) whose serverPin file holds 1111, on
 * port 45631 as Test.main expects, against the tracker stand-in; tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerPinFileTest {
    private static TrackerStub tracker;

    @BeforeClass
    public static void start() throws Exception {
        // Set before anything builds a tracker client, so every client goes to the local
        // TrackerStub.
        System.setProperty("tracker-host", "127.0.0.1");
        tracker = TrackerStub.start();
        File dir = Files.createTempDirectory("config").toFile();
        // The /pin answer is compared with "1111", so the trailing newline must be dropped when
        // the file is read.
        Files.write(new File(dir, "serverPin").toPath(), "1111\n".getBytes("UTF-8"));
        Initializer.init();
        Registry registry = new Registry(Registry.System.LINUX, dir.getPath());
        // Makes Registry.get() return this registry, which the tests and the RemoteAccessTest
        // helpers call.
        Registry.set(registry);
        registry.getServerManager().start();
        registry.initialized();
        registry.getActionManager().init(false, false);
    }

    @AfterClass
    public static void stop() throws Exception {
        tracker.stop();
        Registry.get().getServerManager().stop();
    }

    @Test
    public void a_pinComesFromFile() throws Exception {
        // Waits because the pin is loaded after start; until then /pin gives another answer.
        RemoteAccessTest.waitFor(() -> RemoteAccessTest.get("http://127.0.0.1:" + Registry.get().getServerManager().getPort() + "/pin").equals("1111"));
        // No generateServerPin call proves the file's pin was taken instead of a new one.
        assertFalse(tracker.calls.contains("generateServerPin"));
    }

    @Test
    public void b_testMainPrintsReachable() throws Exception {
        assertEquals(45631, Registry.get().getServerManager().getPort());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is swapped in with autoflush and restored in finally, so later output isn't
        // captured even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            com.galnelor.air.video.common.remote.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line break that printing the result adds.
        assertEquals("true", printed.toString().trim());
    }

    @Test
    public void c_connectionCheckMainReconnects() throws Exception {
        // Starts ConnectionCheck's main in a new JVM with this classpath and tracker-host; stderr
        // is merged so any error text shows up as a line too.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dtracker-host=127.0.0.1", "-cp", System.getProperty("java.class.path"),
                ConnectionCheck.class.getName()).redirectErrorStream(true).start();
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(p.getInputStream()));
            OutputStream enter = p.getOutputStream();
            // Each newline written makes the child print one more status line.
            assertEquals("Connected: false, working: true", lines.readLine());
            enter.write('\n');
            enter.flush();
            assertEquals("Connected: true, working: true", lines.readLine());
            tracker.stop();
            enter.write('\n');
            enter.flush();
            // Only the connected part is checked after the tracker stops, since the working part
            // isn't fixed then.
            assertTrue(lines.readLine().startsWith("Connected: false"));
            // Reassigned so stop() stops the tracker now running.
            tracker = TrackerStub.start();
            enter.write('\n');
            enter.flush();
            assertEquals("Connected: true, working: true", lines.readLine());
        } finally {
            // Ends the child even when an assert fails.
            p.destroy();
        }
    }
}
