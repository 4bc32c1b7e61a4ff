package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ServerState;
import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.server.ServerManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.mortbay.component.AbstractLifeCycle;

/**
 * Run by PortMapperActionTest inside a network namespace: starts the server through Cli.main (the
 * arguments are extra properties), turns remote access and port mapping on as the settings do,
 * prints what the port mapper action reports and, once mapped, the remote addresses of the state the
 * tracker (at the tracker-host property) got (lines starting with "PM "), then turns port mapping
 * off again, or with the property stop-server stops the server while Jetty is kept from stopping.
 */
public class PortMapperMain {
    public static void main(String[] args) throws Exception {
        CliServer server = CliServer.start(args);
        ActionManager manager = Registry.get().getActionManager();
        PortMapperAction action = manager.getAction(PortMapperAction.class);
        manager.setEnableRemote(true);
        manager.setEnablePortMapping(true);
        print(action, Action.State.IDLE, Action.State.ERROR_WITH_RETRY);
        for (int i = 0; i < 100 && action.getState() == Action.State.IDLE; i++) {
            String pin;
            try (InputStream in = new URL(server.url("/pin")).openStream()) {
                pin = new String(in.readAllBytes(), "UTF-8");
            }
            ServerState state = Registry.get().getTrackerService().getServerState(pin);
            // a report sent while the mapping was under way has the address with port -1
            if (state != null && state.getAddresses().stream().anyMatch(a -> a.isRemote() && a.getAddress() != null && a.getPort() > 0)) {
                state.getAddresses().stream().filter(a -> a.isRemote() && a.getAddress() != null && a.getPort() > 0)
                        .forEach(a -> System.out.println("\nPM tracker " + a.getAddress() + ":" + a.getPort()));
                break;
            }
            Thread.sleep(100);
        }
        for (AddressAndPort address : action.getMappedAddresses()) {
            System.out.println("\nPM mapped " + address.getAddress() + ":" + address.getPort());
        }
        if (Boolean.getBoolean("stop-server")) {
            ServerManager serverManager = Registry.get().getServerManager();
            Field jetty = ServerManager.class.getDeclaredField("server");
            Field lock = AbstractLifeCycle.class.getDeclaredField("_lock");
            jetty.setAccessible(true);
            lock.setAccessible(true);
            // Jetty's stop waits for this lock, so Jetty still runs while the actions are told
            synchronized (lock.get(jetty.get(serverManager))) {
                serverManager.stop();
                print(action, Action.State.INACTIVE);
            }
        } else {
            manager.setEnablePortMapping(false);
            print(action, Action.State.INACTIVE);
        }
        System.exit(0);
    }

    /** Waits up to 60 s for one of the states, then prints the state and its message. */
    private static void print(Action action, Action.State... states) throws InterruptedException {
        for (int i = 0; i < 600 && !Arrays.asList(states).contains(action.getState()); i++) {
            Thread.sleep(100);
        }
        System.out.println("\nPM state " + action.getState() + " " + action.getMessage());
    }
}
