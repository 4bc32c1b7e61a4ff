/*
 * Runs PortMapperMain in a separate JVM inside a Linux network namespace, so its port mapper sees
 * only the route set up here. Class setup recreates the namespace and a veth pair linking it to
 * the host, and skips every test when namespaces cannot be created. behindGateway starts
 * stubs/natpmp-gateway and TrackerStub on the host side; server runs the JVM through ip netns
 * exec, passing the tracker host and whether to stop the server as system properties. The tests
 * match "PM" lines in the server's output and the gateway's log of map and unmap requests.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.remote.tracker.TrackerStub;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The port mapper action of a server (PortMapperMain) run in a network namespace whose default
 * route leads to 10.200.0.1, where stubs/natpmp-gateway and the tracker stand-in answer or nothing
 * does.
 */
public class PortMapperActionTest {
    private static final String NS = "pmtest";

    @BeforeClass
    public static void namespace() throws Exception {
        // Removes a namespace left by an earlier run; the result is ignored because the command
        // fails when none exists.
        run("ip netns del " + NS);
        // Creating a namespace needs administrative rights; without them every test is skipped
        // rather than failed.
        Assume.assumeTrue("ip netns add not permitted", run("ip netns add " + NS));
        // One end of the veth pair stays on the host with the gateway's address, the other moves
        // into the namespace; lo is brought up and the default route points at the host end.
        for (String command : new String[]{"ip link add pmtest-gw type veth peer name pmtest-srv netns " + NS,
                "ip addr add 10.200.0.1/24 dev pmtest-gw", "ip link set pmtest-gw up",
                "ip -n " + NS + " addr add 10.200.0.2/24 dev pmtest-srv", "ip -n " + NS + " link set pmtest-srv up",
                "ip -n " + NS + " link set lo up", "ip -n " + NS + " route add default via 10.200.0.1"}) {
            assertTrue(command, run(command));
        }
    }

    @AfterClass
    public static void removeNamespace() throws Exception {
        run("ip netns del " + NS);
    }

    @Test
    public void mapsReportsAndRemovesThePort() throws Exception {
        String[] run = behindGateway(false);
        String out = run[0];
        // The server must go from IDLE through a mapping of port 45631 reported to the tracker,
        // and end INACTIVE.
        assertTrue(out, out.contains("\nPM state IDLE null\n"));
        assertTrue(out, out.contains("\nPM mapped 203.0.113.7:45631\n"));
        assertTrue(out, out.contains("\nPM tracker 203.0.113.7:45631\n"));
        assertTrue(out, out.contains("\nPM state INACTIVE null\n"));
        // The gateway log must open with the map request for port 45631 and end with its unmap.
        assertTrue(run[1], run[1].startsWith("map tcp 45631 45631 ") && run[1].endsWith("unmap tcp 45631\n"));
    }

    @Test
    public void stoppingTheServerWhileJettyRunsRemovesTheMapping() throws Exception {
        String[] run = behindGateway(true);
        assertTrue(run[0], run[0].contains("\nPM state INACTIVE null\n"));
        // Stopping the server early still leaves exactly one map and one unmap in the log.
        assertTrue(run[1], run[1].matches("map tcp 45631 45631 \\d+\nunmap tcp 45631\n"));
    }

    /** Runs the server behind stubs/natpmp-gateway and the tracker; returns its output and the gateway's. */
    private static String[] behindGateway(boolean stopServer) throws Exception {
        File log = File.createTempFile("gateway", ".txt");
        Process gateway = new ProcessBuilder("stubs/natpmp-gateway", "10.200.0.1").redirectOutput(log).start();
        TrackerStub tracker = TrackerStub.start();
        try {
            return new String[]{server(stopServer), new String(Files.readAllBytes(log.toPath()), "UTF-8")};
        } finally {
            tracker.stop();
            gateway.destroy();
            // waitFor makes sure the gateway has exited before the next test starts another one on
            // the same address.
            gateway.waitFor();
        }
    }

    @Test
    public void noGatewayEndsInError() throws Exception {
        String out = server(false);
        // With no gateway started, nothing answers on the default route, so the mapper reports
        // ERROR_WITH_RETRY and still ends INACTIVE.
        assertTrue(out, out.contains("\nPM state ERROR_WITH_RETRY No UPnP or NAT-PMP compatible device was found."));
        assertTrue(out, out.contains(" - no UPNP devices discovered."));
        assertTrue(out, out.contains("\nPM state INACTIVE null\n"));
    }

    /** Runs PortMapperMain in the namespace and returns its output. */
    private static String server(boolean stopServer) throws Exception {
        File out = File.createTempFile("portmapper", ".txt");
        Process p = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java",
                "-Dtracker-host=10.200.0.1", "-Dstop-server=" + stopServer, "-cp", System.getProperty("java.class.path"), PortMapperMain.class.getName())
                .redirectErrorStream(true).redirectOutput(out).start();
        // After 90 s the child is killed; what it printed so far is still returned, and the
        // assertions then show it.
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    private static boolean run(String command) throws Exception {
        // The command is split on single spaces, so no argument may contain one; output is
        // discarded and true means exit code 0.
        return new ProcessBuilder(command.split(" ")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
    }
}
