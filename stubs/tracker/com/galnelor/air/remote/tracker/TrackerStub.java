/*
 * Stands in for the maker's remote tracker, which is not to be had: its trackerService (version
 * 100) on port 1112 and its keep-alive port 1234, with only the methods the server calls.
 */
package com.galnelor.air.remote.tracker;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceFilter;
import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ModelClassRegistry;
import com.galnelor.air.remote.v0100.model.ServerState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class TrackerStub {

    /** Names of the service methods called, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    private final Map<String, ServerState> states = new ConcurrentHashMap<String, ServerState>();
    private final Map<String, String> callers = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextPin = new AtomicInteger(100000 + new Random().nextInt(800000));
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
    private Server server;
    private ServerSocket keepAlive;

    @Service(name = "trackerService", version = 100)
    public class TrackerService {
        @ServiceMethod
        public String generateServerPin() {
            calls.add("generateServerPin");
            return String.valueOf(nextPin.getAndIncrement());
        }

        /** Answers the caller's address, which also stands for the state's addresses without one. */
        @ServiceMethod
        public String submitServerState(ServerState state) {
            calls.add("submitServerState");
            String caller = Request.getCurrentRequest().getServletRequest().getRemoteAddr();
            states.put(state.getServerPin(), state);
            callers.put(state.getServerPin(), caller);
            return caller;
        }

        @ServiceMethod
        public void removeServerState(String pin) {
            calls.add("removeServerState");
            states.remove(pin);
        }

        @ServiceMethod
        public ServerState getServerState(String pin) {
            return states.get(pin);
        }

        /** 1 when GET /pin on one of the remote addresses (the ones reached from outside) answers the pin. */
        @ServiceMethod
        public Integer isServerAccessible(String pin) {
            calls.add("isServerAccessible");
            ServerState state = states.get(pin);
            if (state != null) {
                for (AddressAndPort a : state.getAddresses()) {
                    String host = a.getAddress() != null ? a.getAddress() : callers.get(pin);
                    if (a.isRemote() && pin.equals(get("http://" + host + ":" + a.getPort() + "/pin"))) {
                        return 1;
                    }
                }
            }
            return 0;
        }
    }

    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts the service on port 1112 and the keep-alive listener on port 1234. */
    public static TrackerStub start() throws Exception {
        new ModelClassRegistry().register(ClassRegistry.getInstance());
        final TrackerStub t = new TrackerStub();
        ServiceRegistry.getInstance().registerService(t.new TrackerService());
        t.server = new Server(1112);
        Context root = new Context(t.server, "");
        root.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;
        }), "/*");
        root.addFilter(ServiceFilter.class, "/service", 15);
        t.server.start();
        t.keepAlive = new ServerSocket(1234);
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = t.keepAlive.accept();
                        t.connections.add(s);
                        daemon(new Runnable() {
                            public void run() {
                                try (InputStream in = s.getInputStream()) {
                                    while (in.read() >= 0) {
                                    }
                                } catch (IOException e) {
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return t;
    }

    private static void daemon(Runnable r) {
        Thread thread = new Thread(r, "tracker keep-alive");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws Exception {
        server.stop();
        keepAlive.close();
        for (Socket s : connections) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Tracker stand-in on ports 1112 and 1234");
    }
}
