/*
 * Runs examples/ControlExample in a child JVM and drives it from outside. It compiles the example
 * with the system Java compiler against the test class path, picks a free port, starts
 * TrackerStub, then launches the example with examples as the native library path. Once the output
 * file shows the prompt, the test calls the server's browse service over HTTP, sends Enter, waits
 * for the JVM to exit and checks the printed lines. The child's stdout and stderr go to one file,
 * which is polled for progress and used as each assertion's message.
 */
package com.galnelor.air.video.common.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnelor.air.connect.client.Client;
import com.galnelor.air.remote.tracker.TrackerStub;
import com.galnelor.air.video.Initializer;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.v0240.model.BrowseRequest;
import com.galnelor.air.video.v0240.model.FolderContent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Test;

/**
 * examples/ControlExample run in a child JVM as the README runs it, with the native callbacks of
 * examples/libcontrolexample.so, against the tracker stand-in.
 */
public class ControlExampleTest {

    @Test
    public void appStartsServerShowsRemoteStateAndStops() throws Exception {
        // Assume makes the test count as skipped rather than failed when the native library has
        // not been built.
        Assume.assumeTrue("examples/libcontrolexample.so is not built", new File("examples/libcontrolexample.so").exists());
        File dir = Files.createTempDirectory("control").toFile();
        String cp = System.getProperty("java.class.path");
        // run returns 0 on success; the null streams send its diagnostics to the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", cp, "-d", dir.getPath(), "examples/ControlExample.java"));
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the child
        // can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File out = new File(dir, "out.txt");
        TrackerStub tracker = TrackerStub.start();
        // The child gets a config folder inside the temp dir, stubs/ffmpeg and the chosen port as
        // program arguments, and writes its output to out.txt.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dtracker-host=127.0.0.1", "-Djava.library.path=examples", "-cp", dir + File.pathSeparator + cp,
                "ControlExample", new File(dir, "config").getPath(), "stubs/ffmpeg", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            long end = System.currentTimeMillis() + 30000;
            // Polls every 100 ms; the assertion fails, showing the output so far, if the child
            // dies or 30 seconds pass before the prompt appears.
            while (!read(out).contains("Press Enter to stop")) {
                assertTrue(read(out), p.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
            // the client reads the server's model classes; the app handed over this digest
            Initializer.init();
            // The call names browseService and getItems at client version 240 with the salted
            // digest of "secret"; an empty item list is expected.
            FolderContent roots = (FolderContent) new Client().setRequestURL("http://127.0.0.1:" + port + "/service")
                    .setClientVersion(240).setPasswordDigest(PasswordDigest.getSHA1("secret"))
                    .invoke("browseService", "getItems", new BrowseRequest());
            assertEquals(0, roots.getItems().size());
            // A newline on the child's stdin answers the "Press Enter to stop" prompt.
            p.getOutputStream().write('\n');
            p.getOutputStream().flush();
            // stop and quit leave nothing running that keeps the JVM
            assertTrue(read(out), p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
            tracker.stop();
        }
        String text = read(out);
        assertEquals(text, 0, p.exitValue());
        // (?s) lets .* run across lines, so the PIN line may sit anywhere but must be a whole line
        // with two groups of three digits.
        assertTrue(text, text.matches("(?s).*\nPIN \\d{3} \\d{3}, remote status: OK\n.*"));
        assertTrue(text, text.contains("app: connectionTestEnded(true)"));
        assertTrue(text, text.contains("Conversion queue: {\"conversion\":{\"queue\":[]}}"));
        assertTrue(text, text.contains("Submitting status report"));
        assertTrue(text, text.contains("Server running: false"));
    }

    /**
     * Rereads the whole file on each call, decoded as UTF-8, so the polling loop sees everything
     * written so far.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
