/*
 * Runs an embedded Jetty HTTP server that maps the app's versioned playback, service, pin and main
 * filters, and tells registered listeners when it starts or stops. start() scans a window of ports
 * upward from the default, building a server with the full filter chain for each new port, until
 * one binds. stop() raises the stopping flag at once and stops Jetty on a background thread. The
 * port, server and volatile stopping fields are shared by these methods, and the listeners live in
 * a copy-on-write list.
 */
package com.galnelor.air.video.common.server;

import com.galnelor.air.video.common.remote.PinFilter;
import com.galnelor.air.video.v0100.web.MainFilter;
import com.galnelor.air.video.v0200.playback.PlaybackFilter;
import com.galnelor.air.video.v0200.playback.live.LivePlaybackFilter;

import java.net.BindException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;

public class ServerManager {

    private Server server;

    private int port;

    /**
     * Set by stop() before Jetty has finished stopping, so isRunning() turns false at once; it is
     * volatile so other threads see the change.
     */
    private volatile boolean stopping;

    /**
     * Builds a server on the default port with only the service filter. Because initServer
     * rebuilds only when the port changes, a later start() on that same port starts this server as
     * it is.
     */
    public void init() {
        port = defaultPort;
        server = new Server(port);

        Context root = new Context(server, "");
        root.addServlet(DummyServlet.class, "/*");
        root.addFilter(ServiceFilter.class, "/service", Handler.ALL);
    }

    /**
     * Rebuilds only when there is no server yet or the port differs, so repeated calls for one
     * port keep the same instance.
     */
    private void initServer(int port) {
        if (server == null || this.port != port) {
            server = new Server(port);
            this.port = port;

            Context root = new Context(server, "");
            root.addServlet(DummyServlet.class, "/*");

            // Handler.ALL: filter applies to all dispatch types
            root.addFilter(PlaybackFilter.class, "/playback-2.0/*", Handler.ALL);
            root.addFilter(LivePlaybackFilter.class, "/live-playback-2.0/*", Handler.ALL);
            root.addFilter(com.galnelor.air.video.v0221.playback.PlaybackFilter.class, "/playback-2.2/*", Handler.ALL);
            root.addFilter(com.galnelor.air.video.v0221.playback.live.LivePlaybackFilter.class, "/live-playback-2.2.1/*", Handler.ALL);

            root.addFilter(com.galnelor.air.video.v0240.playback.PlaybackFilter.class, "/playback-2.4/*", Handler.ALL);
            root.addFilter(com.galnelor.air.video.v0240.playback.live.LivePlaybackFilter.class, "/live-playback-2.4.0/*", Handler.ALL);

            root.addFilter(ServiceFilter.class, "/service", Handler.ALL);
            root.addFilter(PinFilter.class, "/pin", Handler.ALL);
            // Mapped to every path, and added after all the narrower mappings above.
            root.addFilter(MainFilter.class, "/*", Handler.ALL);
        }
    }

    /**
     * Tries defaultPort through defaultPort + 40, which is 41 ports (45631 to 45671 by default).
     * Only a BindException moves on to the next port; any other exception, or every port taken,
     * returns without notifying listeners.
     */
    public void start() {
        stopping = false;
        int currentPort = defaultPort;
        // Ends once a server is running or the port passes getMaxPort(); with the default of
        // 45631, the last port tried is 45671.
        while ((server == null || !server.isRunning()) && currentPort <= getMaxPort()) {
            try {
                initServer(currentPort);
                // A BindException here leaves the server not running; the next pass builds a fresh
                // server because the port has changed.
                server.start();
            } catch (BindException e) {
                currentPort++;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (!server.isRunning()) {
            return;
        }

        // Listeners are told only after a successful start.
        for (ServerListener l : listeners) {
            l.serverStarted();
        }
    }

    public boolean isRunning() {
        if (server != null && server.isRunning() && !stopping) {
            return true;
        }
        return false;
    }

    /**
     * Stopping runs on a daemon thread, so the caller does not block and the JVM can exit in the
     * meantime. Listeners are told immediately, possibly before Jetty has actually stopped, but
     * isRunning() already answers false.
     */
    public void stop() {
        stopping = true;
        if (server != null) {
            Thread t = new Thread("stopper") {
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        for (ServerListener l : listeners) {
            l.serverStopped();
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Start of the port scan; because getMaxPort() is derived from it, changing it moves the whole
     * 41-port window.
     */
    private int defaultPort = 45631;

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    private int getMaxPort() {
        return defaultPort + 40;
    }

    public interface ServerListener {
        void serverStarted();

        void serverStopped();
    }

    /**
     * Iteration works on a snapshot, so a listener may register or unregister during a
     * notification without a ConcurrentModificationException.
     */
    private final List<ServerListener> listeners = new CopyOnWriteArrayList<ServerListener>();

    public void registerServerListener(ServerListener l) {
        listeners.add(l);
    }

    public void unregisterServerListener(ServerListener l) {
        listeners.remove(l);
    }
}
