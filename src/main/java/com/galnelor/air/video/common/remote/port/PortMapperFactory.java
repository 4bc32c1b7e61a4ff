/*
 * Returns an initialized mapper, trying NAT-PMP before UPnP and destroying each unavailable one,
 * or null when neither works.
 */
package com.galnelor.air.video.common.remote.port;

public class PortMapperFactory {

	public PortMapper newPortMapper() {
		PortMapper mapper = new NATPMPPortMapper();
		mapper.init();
		if (mapper.available()) {
			return mapper;
		}
		mapper.destroy();

		mapper = new UPnPPortMapper();
		mapper.init();
		if (mapper.available()) {
			return mapper;
		}
		mapper.destroy();

		return null;
	}

}
