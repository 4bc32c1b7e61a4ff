/*
 * Manual check against the tracker. After initialising the application, it submits a server state
 * with one remote address, localhost:45631, and pin "1111". It then prints whether the tracker
 * reports that pin as accessible.
 */
package com.galnelor.air.video.common.remote;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ServerState;
import com.galnelor.air.video.Initializer;

import java.util.ArrayList;
import java.util.List;

public class Test {

  public static void main(String[] args) {
    Initializer.init();
    
    ServerState state = new ServerState();
    AddressAndPort address = new AddressAndPort();
    address.setAddress("localhost");
    address.setPort(45631);
    address.setRemote(true);
    List<AddressAndPort> addresses = new ArrayList<>();
    addresses.add(address);
    state.setAddresses(addresses);
    state.setServerPin("1111");
    
    TrackerService trackerService = new TrackerService();
    trackerService.submitServerState(state);
    
    System.out.println();
    
    System.out.println(trackerService.isServerAccessible(state.getServerPin()));
  }
}
