/*
 * Keeps a port forwarding for the server's port on a UPnP or NAT-PMP device while remote access
 * and port mapping are both enabled and the server runs, and removes it otherwise. Flag changes,
 * retries and server start or stop all go through updateAsync. It runs update on the manager's
 * timer and cancels any still-pending earlier request. A successful mapping is refreshed every 5
 * minutes. A missing device or a mapping error retries after 2 minutes (120 * 1000 = 120000 ms).
 * Listeners are told after each mapping attempt or removal.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.remote.port.PortMapper;
import com.galnelor.air.video.common.remote.port.PortMapperFactory;
import com.galnelor.air.video.common.server.ServerManager;

import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortMapperAction extends Action implements ServerManager.ServerListener {

  public PortMapperAction(ActionManager actionManager) {
    super(actionManager);
  }

  private boolean enablePortMapping;

  private boolean enableRemote;

  private PortMapper portMapper;

  @Override
  public void init(boolean enableRemote, boolean enablePortMapping) {
    this.enablePortMapping = enablePortMapping;
    this.enableRemote = enableRemote;
  }

  @Override
  public void start() {
    // Handles a server that is already running before listening for later start and stop events.
    ServerManager serverManager = Registry.get().getServerManager();
    if (serverManager.isRunning()) {
      serverStarted();
    }
    serverManager.registerServerListener(this);
  }

  private boolean enabled() {
    if (!enablePortMapping || !enableRemote) {
      return false;
    }
    if (!Registry.get().getServerManager().isRunning()) {
      return false;
    }
    return true;
  }

  private void initPortMapper() {
    // The mapper is created once and reused. A null from the factory means no device was found,
    // which leaves portMapper null so update skips mapping.
    if (portMapper == null) {
      setState(State.IN_PROGRESS, "Looking for UPnP or NAT-PMP compatible device(s)...");
      PortMapperFactory factory = new PortMapperFactory();
      portMapper = factory.newPortMapper();
      if (portMapper == null) {
        setState(
            State.ERROR_WITH_RETRY,
            "No UPnP or NAT-PMP compatible device was found. Will auto retry in 2 minutes.\n"
                + "See http://service-host.example/remote-problems for more details.");
        updateAsync(120 * 1000);
      } else {
        setState(State.INACTIVE, null);
      }
    }
  }

  private void mapPort() {
    // Clears the mapper's error flag so that wasError reflects only this mapPort call.
    portMapper.resetError();
    int port = Registry.get().getServerManager().getPort();
    setState(State.IN_PROGRESS, "Setting up port forwarding of port " + port + "...");
    portMapper.mapPort(port);
    if (portMapper.wasError()) {
      setState(
          State.ERROR_WITH_RETRY,
          "Error during setting up port forwarding. Will auto retry in 2 minutes.\n"
              + "See the Error Log and http://service-host.example/remote-problems for more details");
      updateAsync(120 * 1000);
    } else {
      setState(State.IDLE, null);

      // Cancelling the previous refresh keeps at most one 5-minute refresh pending from this path.
      if (repeatTask != null) {
        repeatTask.cancel();
      }

      repeatTask = new TimerTask() {
        public void run() {
          update();
        }
      };
      // remap every 5 mins
      schedule(repeatTask, 5 * 60 * 1000);
    }
  }

  private TimerTask repeatTask = null;

  /**
   * Empty while no mapper exists, which includes the time before the first device search finds
   * one.
   */
  public List<AddressAndPort> getMappedAddresses() {
    if (portMapper == null) {
      return Collections.<AddressAndPort> emptyList();
    } else {
      return portMapper.getExternalAddresses();
    }
  }

  private void update() {
    // Listeners are fired even after a failed mapPort. When disabled, an existing mapping is
    // destroyed and listeners are told, and the state ends INACTIVE either way.
    if (enabled()) {
      initPortMapper();
      if (portMapper != null) {
        mapPort();
        fireListeners();
      }
    } else {
      if (portMapper != null) {
        setState(State.IN_PROGRESS, "Removing port mapping...");
        portMapper.destroy();
        portMapper = null;
        fireListeners();
      }
      setState(State.INACTIVE, null);
    }
  }

  // listeners

  public static interface PortMapperListener {
    public void portMappingChanged();
  }

  private List<PortMapperListener> listeners = new CopyOnWriteArrayList<PortMapperListener>();

  public void registerListener(PortMapperListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void fireListeners() {
    for (PortMapperListener listener : listeners) {
      listener.portMappingChanged();
    }
  }

  private TimerTask lastAsync = null;

  private void updateAsync(int delay) {
    // A new request supersedes a pending one. A fresh TimerTask is built each time because a
    // java.util.TimerTask cannot be scheduled twice.
    if (lastAsync != null) {
      lastAsync.cancel();
      lastAsync = null;
    }
    lastAsync = new TimerTask() {
      public void run() {
        update();
      }
    };
    schedule(lastAsync, delay);
  }

  private void updateAsync() {
    updateAsync(0);
  }

  @Override
  public void retry() {
    updateAsync();
  }

  @Override
  public void setEnablePortMapping(boolean enable) {
    enablePortMapping = enable;
    updateAsync();
  }

  @Override
  public void setEnableRemote(boolean enable) {
    enableRemote = enable;
    updateAsync();
  }

  public void serverStarted() {
    updateAsync();
  }

  public void serverStopped() {
    updateAsync();
  }
}
