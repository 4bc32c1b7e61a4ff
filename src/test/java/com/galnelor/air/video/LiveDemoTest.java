/*
 * Starts the CLI server in this JVM with a demo path, reads the demo URL it prints, and plays
 * every stream of that master playlist to the end with the helpers of LivePlaybackTest.
 */
package com.galnelor.air.video;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class LiveDemoTest {
    @Test
    public void cliPrintsDemoUrlThatPlays() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes the socket so the server can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is captured while the server starts and echoed afterwards, so the URL can be
        // parsed and the output still shows in the test log.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            CliServer.start("server.port=" + port, "demo.path=" + CliServer.media("b.mkv").getAbsolutePath(),
                    "demo.url-prefix=http://127.0.0.1:" + port);
        } finally {
            System.setOut(out);
            out.print(printed.toString("UTF-8"));
        }
        Matcher m = Pattern.compile("Demo URL: (\\S+)").matcher(printed.toString("UTF-8"));
        assertTrue(m.find());
        String url = m.group(1);
        assertEquals("http://127.0.0.1:" + port + "/live-playback-2.2.1/index_demo.m3u8", url);
        String master = new String(LivePlaybackTest.get(url, 200), "UTF-8");
        // The master must list four streams, and each media playlist must cover the six seconds
        // that b.mkv plays for.
        assertEquals(4, LivePlaybackTest.lines(master).size());
        for (String line : LivePlaybackTest.lines(master)) {
            LivePlaybackTest.assertCovers(LivePlaybackTest.segments(new URL(new URL(url), line).toString()), 6);
        }
    }
}
