/*
 * Client-side wrappers for the remote tracker service. Each method invokes the same-named remote
 * method with its argument through a new Client and casts the result. On ClientException it logs
 * the failure and returns null, false or nothing instead of throwing. Log lines go to the remote
 * logger under "RemoteService".
 */
package com.galnelor.air.video.common.remote;

import com.galnelor.air.connect.client.Client;
import com.galnelor.air.connect.client.ClientException;
import com.galnelor.air.remote.v0100.model.ServerState;
import com.galnelor.common.log.Logger;

public class TrackerService {

  private static final String SERVICE_NAME = "trackerService";

  public String generateServerPin() {
    try {
      return (String) getClient().invoke(SERVICE_NAME, "generateServerPin");
    } catch (ClientException e) {
      log("generateServerPin", e);
    }
    return null;
  }

  public boolean isServerAccessible(String serverPin) {
    try {
      // The tracker replies with an integer, and any non-zero value counts as accessible: 1 gives
      // true, 0 gives false.
      Integer result = (Integer) getClient().invoke(SERVICE_NAME, "isServerAccessible", serverPin);
      return result != 0;
    } catch (ClientException e) {
      log("isServerAccessible", e);
    }
    return false;
  }

  public String submitServerState(ServerState serverState) {
    try {
      return (String) getClient().invoke(SERVICE_NAME, "submitServerState", serverState);
    } catch (ClientException e) {
      log("submitServerState", e);
    }
    return null;
  }

  public void removeServerState(String serverPin) {
    try {
      getClient().invoke(SERVICE_NAME, "removeServerState", serverPin);
    } catch (ClientException e) {
      log("removeServerState", e);
    }
  }

  public ServerState getServerState(String serverPin) {
    try {
      return (ServerState) getClient().invoke(SERVICE_NAME, "getServerState", serverPin);
    } catch (ClientException e) {
      log("getServerState", e);
    }
    return null;
  }

  /**
   * Builds one line such as Error happened during 'getServerState': followed by the message. For
   * UnhandledException it adds the exception's error report on a new line.
   */
  private void log(String method, ClientException e) {
    getLogger().logNewLine("Error happened during '");
    getLogger().log(method);
    getLogger().log("': ");
    getLogger().log(e.getMessage());
    if (e instanceof ClientException.UnhandledException) {
      ClientException.UnhandledException ue = (ClientException.UnhandledException) e;
      getLogger().logNewLine(ue.getErrorReport());
    }
  }

  private Logger getLogger() {
    return RemoteLogger.get("RemoteService");
  }

  /**
   * A fresh client per call with the tracker URL and client version 100, so nothing carries over
   * between calls.
   */
  private Client getClient() {
    Client client = new Client();
    // The host comes from the tracker-host system property, falling back to the built-in default,
    // and the port is 1112.
    client.setRequestURL("http://" + System.getProperty("tracker-host", "service-host.example") + ":1112/service");
    client.setClientVersion(100);
    return client;
  }

}
