/*
 * Drives the remote-access actions of a server started through CliServer against a TrackerStub in
 * the same JVM, checking the pin, status reports, retries and the connection test. The tests share
 * static state and rely on the name order the annotation fixes (a_, b_, c_, ca_, cb_, cc_, d_): a_
 * starts the tracker that later tests stop, restart or replace and that stop() stops, and d_ stops
 * the server, so it has to run last. The tests queue gathers the results the TestConnectionAction
 * hands its listener, and b_, ca_ and d_ each poll one. Waits go through waitFor, which gives a
 * condition 10 seconds.
 */
package com.galnelor.air.video.common.remote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.remote.tracker.TrackerStub;
import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ServerState;
import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Log;
import com.galnelor.common.log.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The server started by Cli against the tracker stand-in, which is down at first; tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteAccessTest {
    private static CliServer server;
    private static TrackerStub tracker;
    /**
     * Each poll takes the oldest result, so a result no test polls would be read by the next test
     * that polls.
     */
    private static final BlockingQueue<Boolean> tests = new LinkedBlockingQueue<Boolean>();

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts, so the tracker service it builds points at the local host
        // where TrackerStub listens.
        System.setProperty("tracker-host", "127.0.0.1");
        server = CliServer.start();
        // Registered once in setup, so every test's testConnection call lands in the same queue.
        actions().getAction(TestConnectionAction.class).registerListener(tests::add);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops whichever tracker was started last, since a_, c_ and the retries reassign the
        // field.
        tracker.stop();
    }

    static ActionManager actions() {
        return Registry.get().getActionManager();
    }

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Polls every 50 ms; the assert fails only once the deadline has passed with the condition
     * still false, and an exception from the condition ends the test at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void a_pinAfterTrackerErrorAndRetry() throws Exception {
        Action pinAction = actions().getAction(ServerPinAction.class);
        // No tracker runs yet, so the pin request fails and the action waits to retry; until a pin
        // is known, /pin answers "Unknown".
        waitFor(() -> pinAction.getState() == Action.State.ERROR_WITH_RETRY);
        assertEquals("Unknown", get(server.url("/pin")));

        tracker = TrackerStub.start();
        // Runs the waiting actions now instead of after their retry delay.
        actions().retry();
        waitFor(() -> !get(server.url("/pin")).equals("Unknown"));
        String pin = get(server.url("/pin"));
        // Parsing and printing back matches only plain decimal digits, so e.g. "0123" or " 123"
        // would fail.
        assertEquals(pin, String.valueOf(Integer.parseInt(pin))); // the stand-in's numeric pins
        assertEquals("generateServerPin", tracker.calls.get(0));
        assertEquals(Action.State.INACTIVE, pinAction.getState());
    }

    @Test
    public void b_remoteOnReportsStateAndIsReachable() throws Exception {
        String pin = get(server.url("/pin"));
        actions().setEnableRemote(true);
        // Turning remote access on sends a status report; getServerState stays null until the
        // tracker holds a state for this pin.
        waitFor(() -> Registry.get().getTrackerService().getServerState(pin) != null);
        ServerState state = Registry.get().getTrackerService().getServerState(pin);
        assertEquals(Registry.get().getBonjour().getComputerName(), state.getBonjourName());
        assertTrue(state.getAddresses().contains(new AddressAndPort(null, server.port, true)));
        for (AddressAndPort a : state.getAddresses()) {
            assertEquals(server.port, a.getPort());
        }
        // A successful report leaves ConnectionCheck connected.
        assertTrue(ConnectionCheck.getInstance().isConnected());

        actions().getAction(TestConnectionAction.class).testConnection();
        // poll gives null after 10 s without a result, which fails against TRUE.
        assertEquals(Boolean.TRUE, tests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void c_failedReportIsRetried() throws Exception {
        String pin = get(server.url("/pin"));
        Action report = actions().getAction(StatusReportAction.class);
        // With the tracker down the report fails, and its message names the delay before the next
        // try.
        tracker.stop();
        actions().setEnableRemote(true);
        waitFor(() -> report.getState() == Action.State.ERROR_WITH_RETRY);
        assertTrue(report.getMessage().contains("Will try in 5 minute(s)"));

        tracker = TrackerStub.start();
        actions().retry();
        waitFor(() -> report.getState() == Action.State.INACTIVE);
        // Success clears the error message.
        assertNull(report.getMessage());
        assertTrue(tracker.calls.contains("submitServerState"));
        assertEquals(pin, Registry.get().getTrackerService().getServerState(pin).getServerPin());
    }

    @Test
    public void ca_remoteOffAndOnIsReportedAgain() throws Exception {
        String pin = get(server.url("/pin"));
        actions().setEnableRemote(false);
        // Turning remote access off makes the tracker drop the state for the pin, so the later
        // non-null wait proves a fresh report.
        waitFor(() -> Registry.get().getTrackerService().getServerState(pin) == null);
        actions().setEnableRemote(true);
        waitFor(() -> Registry.get().getTrackerService().getServerState(pin) != null);
        actions().getAction(TestConnectionAction.class).testConnection();
        assertEquals(Boolean.TRUE, tests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cb_skippedReportLeavesTheLastState() throws Exception {
        Log log = LoggerManager.getInstance().getLog("remote");
        // Cleared first, so a skip line from an earlier test can't satisfy the wait.
        log.clear();
        actions().setEnablePortMapping(false);
        // Changing port mapping leads the report action to decide; the log shows it skipped
        // sending, and the action must still end INACTIVE rather than in an error state.
        waitFor(() -> log.getAsString().contains(" - Skipping sending status report."));
        assertEquals(Action.State.INACTIVE, actions().getAction(StatusReportAction.class).getState());
    }

    /** A tracker that takes the report but answers no external address, as a failed submission does. */
    @Service(name = "trackerService", version = 100)
    public static class FailingTracker {
        @ServiceMethod
        public String submitServerState(ServerState state) {
            return null;
        }
    }

    @Test
    public void cc_reportFailedWhileConnectedIsSentAtRetry() throws Exception {
        String pin = get(server.url("/pin"));
        Action report = actions().getAction(StatusReportAction.class);
        actions().setEnableRemote(false);
        waitFor(() -> Registry.get().getTrackerService().getServerState(pin) == null);
        // Registering under the same service name replaces the tracker's handler, so the tracker
        // stays reachable (isConnected stays true) while each report comes back without an
        // address.
        ServiceRegistry.getInstance().registerService(new FailingTracker());
        actions().setEnableRemote(true);
        waitFor(() -> report.getState() == Action.State.ERROR_WITH_RETRY);
        assertTrue(ConnectionCheck.getInstance().isConnected());

        // Puts back a handler bound to the current tracker, so the retried report is stored and
        // readable again.
        ServiceRegistry.getInstance().registerService(tracker.new TrackerService());
        actions().retry();
        waitFor(() -> Registry.get().getTrackerService().getServerState(pin) != null);
        assertEquals(Action.State.INACTIVE, report.getState());
    }

    @Test
    public void d_stoppedServerIsNotReachable() throws Exception {
        // Stops the HTTP side; the wait ends once /pin throws IOException.
        Registry.get().getServerManager().stop();
        waitFor(() -> {
            try {
                get(server.url("/pin"));
                return false;
            } catch (IOException e) {
                return true;
            }
        });
        actions().getAction(TestConnectionAction.class).testConnection();
        // With the server down the connection test reports false.
        assertEquals(Boolean.FALSE, tests.poll(10, TimeUnit.SECONDS));
    }
}
