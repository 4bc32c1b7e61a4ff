/*
 * Operations a port-mapping backend offers: init, probe with available, map a port, read back
 * external addresses, track errors, destroy.
 */
package com.galnelor.air.video.common.remote.port;

import com.galnelor.air.remote.v0100.model.AddressAndPort;

import java.util.List;

public interface PortMapper {

	public void init();

	public void destroy();

	public boolean available();

	public void mapPort(int port);

	public void resetError();

	public boolean wasError();

	public List<AddressAndPort> getExternalAddresses();
}
