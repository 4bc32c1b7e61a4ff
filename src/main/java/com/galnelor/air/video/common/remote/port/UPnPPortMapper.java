/*
 * Opens and removes TCP port mappings on UPnP internet gateways through the native MiniUPNP
 * binding. init discovers devices into a native linked list, and available checks that list for a
 * gateway. mapPort wraps each gateway in a Device, which resolves the router's control URLs, lists
 * existing mappings to reuse one or pick a free external port, and then adds the mapping. The
 * Device wrappers live in devices, so getExternalAddresses reports one entry per gateway that
 * mapPort has tried, and destroy deletes their mappings before freeing the native list. A failed
 * addition sets the error flag that resetError clears.
 */
package com.galnelor.air.video.common.remote.port;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.video.common.remote.RemoteLogger;
import com.galnelor.air.video.common.remote.port.raw.MiniUPNP;
import com.galnelor.air.video.common.remote.port.raw.MiniUPNP.IGDdatas;
import com.galnelor.air.video.common.remote.port.raw.MiniUPNP.UPNPDev;
import com.galnelor.air.video.common.remote.port.raw.MiniUPNP.UPNPUrls;
import com.galnelor.common.log.Logger;
import com.galnelor.common.util.Objects;
import com.sun.jna.Native;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UPnPPortMapper implements PortMapper {

	/**
	 * Head of the native device list from upnpDiscover, linked through pNext; null when nothing
	 * was found and after destroy.
	 */
	private UPNPDev _devices;

	private MiniUPNP service = MiniUPNP.INSTANCE;

	/**
	 * Set only when a Device fails to add a mapping; cleared only by resetError.
	 */
	private boolean error = false;

	public void resetError() {
		error = false;
	}

	public boolean wasError() {
		return error;
	}

	/**
	 * Discovers devices, retrying once with a longer timeout when the first search finds none,
	 * then logs each device and contacts each one for its link speed.
	 */
	public void init() {
		getLogger().newPage();
		getLogger().logNewLine("Initializing UPNP - discovering devices... ");
		_devices = service.upnpDiscover(1000, null, null, 0, 0, (byte) 2, null);

		if (_devices == null) {
			getLogger().log("second attempt (3000ms timeout)... ");
			_devices = service.upnpDiscover(2000, null, null, 0, 0, (byte) 2, null);
		}

		if (_devices != null) {
			getLogger().logNewLine(" - following UPNP device(s) discovered:");
			UPNPDev dev;
			for (dev = _devices; dev != null; dev = dev.pNext) {
				getLogger().logNewLine(" * ");
				getLogger().log(dev.descURL.getString(0));
				getLogger().log("  (");
				getLogger().log(dev.st.getString(0));
				getLogger().log(")");

				logLinkSpeed(dev);
			}
			if (_devices.pNext != null) {
				getLogger().logNewLine(
						"   - warning: More than one UPNP device detected.");
			}
		} else {
			getLogger().logNewLine(" - no UPNP devices discovered.");
		}
	}

	/**
	 * Resolves the device's IGD and queries its maximum link bit rates, which come back through
	 * the one-element arrays; dividing by 1000 gives kbps, so 2,500,000 logs as 2500kbps.
	 */
	private void logLinkSpeed(UPNPDev device) {
		UPNPUrls urls = new UPNPUrls();
		IGDdatas data = new IGDdatas();

		String localAddress = getIGD(device, urls, data);
		if (localAddress == null) {
			return;
		}

		String serviceType = Native.toString(data.servicetype);

		int[] up = new int[1];
		int[] down = new int[1];

		int res = service.UPNP_GetLinkLayerMaxBitRates(
				urls.controlURL_CIF, serviceType, down, up);
		if (res == MiniUPNP.UPNPCOMMAND_SUCCESS) {
			getLogger().logNewLine(
					"      - link layer speed - Upload: " + (up[0] / 1000)
							+ "kbps, Download: " + (down[0]/1000)+"kbps");
		} else {
			getLogger().logNewLine(
					"      - Error getting link layer speed: " + res + " - "
							+ service.strupnperror(res));
		}
	}

	/**
	 * Deletes each Device's mapping before freeing the native list, because every Device holds a
	 * node of that list and unmapPort reads that node's description URL.
	 */
	public void destroy() {
		getLogger().newPage();
		getLogger().logNewLine("Deinitializing UPNP");
		for (Device d : devices) {
			d.unmapPort();
		}
		devices.clear();
		if (_devices != null) {
			// JNA would read the freed list back after the call
			_devices.setAutoSynch(false);
			service.freeUPNPDevlist(_devices);
			_devices = null;
		}
	}

	/**
	 * Matches the device's search type string, case-insensitively, against the three
	 * gateway-related names; for example, a type containing WANIPConnection counts.
	 */
	private boolean isInternetGateway(UPNPDev dev) {
		for (String s : new String[]{"InternetGatewayDevice", "WANIPConnection", "WANPPPConnection"}) {
			if (dev.st.getString(0).toLowerCase().contains(s.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any discovered device passes isInternetGateway; also false when init found
	 * nothing.
	 */
	public boolean available() {
		for (UPNPDev dev = _devices; dev != null; dev = dev.pNext) {
			if (isInternetGateway(dev)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls NetworkInterface.isUp by reflection, so a JVM without that method counts every
	 * interface as up, while any other failure counts the interface as down.
	 */
	private boolean isUp(NetworkInterface netInterface) {
		try {
			Method method = NetworkInterface.class.getMethod("isUp");
			return (Boolean) method.invoke(netInterface);
		} catch (NoSuchMethodException e) {
			getLogger().logNewLine("NetworkAdapter#isUp not supported by JVM");
			return true;
		} catch (Exception e) {
			getLogger().logNewLine("NetworkAdapter#isUp Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Collects the text of each IPv4 address that is neither loopback nor multicast on an
	 * interface that is up; an enumeration failure returns whatever was gathered so far, possibly
	 * an empty list.
	 */
	private List<String> getLocalAddresses() {
		List<String> res = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
				// Null until the first qualifying address, so isUp runs at most once per interface
				// and not at all for interfaces without such an address.
				Boolean up = null;
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if (!inetAddress.isLoopbackAddress() &&
							!inetAddress.isMulticastAddress() &&
							inetAddress instanceof Inet4Address) {
						if (up == null) {
							up = isUp(netint);
						}

						if (up) {
							res.add(inetAddress.getHostAddress());
						}
					}
				}
			}
		} catch (SocketException e) {
			getLogger().logNewLine("Error enumerating network interfaces: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Fills urls and data with the router's control URLs and service type and returns the local
	 * address to map to, or null unless UPNP_GetIGDFromUrl returns 1.
	 */
	private String getIGD(UPNPDev device, UPNPUrls urls, IGDdatas data) {
		byte[] lanaddr = new byte[20];

		getLogger().logNewLine(" - getting IGD from URL... ");
		int res = service.UPNP_GetIGDFromUrl(device.descURL.getString(0),
				urls, data, lanaddr, 20);
		if (res == 1) {
			String lanAddr = Native.toString(lanaddr);
			getLogger().log(
					"Done - router reported local address: "
							+ lanAddr);
			
			// The router's report is kept only if it matches one of this machine's addresses;
			// otherwise the first local address wins. For example, a report of A against local
			// addresses [B, A] keeps A, while against [B] alone it yields B and logs a warning;
			// with no local addresses the report stands.
			String realLocalAddress = lanAddr;
			List<String> local = getLocalAddresses();
			if (local != null && local.size() > 0) {
				realLocalAddress = local.get(0);
				for(String s : local) {
					if (s != null && s.equals(lanAddr)) {
						realLocalAddress = s;
						break;
					}							
				}
			}
			if (!Objects.equal(lanAddr, realLocalAddress)) {
				getLogger().logNewLine("Possibly buggy UPnP router implementation - using "+realLocalAddress+" as local address.");
			}
			return realLocalAddress;
		} else {
			getLogger().log(
					"Error " + res + ": " + service.strupnperror(res));
			return null;
		}
	}

	/**
	 * Per-gateway state: the native device node plus the external and local ports of its current
	 * mapping, each -1 when none.
	 */
	private class Device {

		private final UPNPDev device;

		public Device(UPNPDev device) {
			this.device = device;
		}

		public UPNPDev getDevice() {
			return device;
		}

		private int externalPort = -1;

		public int getExternalPort() {
			return externalPort;
		}

		private int localPort = -1;

		/**
		 * An existing mapping with either description, compared case-insensitively, counts as
		 * ours; new mappings are always added with SERVICE_DESCRIPTION.
		 */
		private static final String SERVICE_DESCRIPTION_OLD = "Air Video Server";
		private static final String SERVICE_DESCRIPTION = "AirVideoServer";

		/**
		 * Lists the router's mappings by index from 0 until an entry request fails. It returns -1
		 * when one entry already forwards requestedPort on localIP with our description, storing
		 * that entry's public port in externalPort. Otherwise it returns the lowest port at or
		 * above requestedPort not already used as a TCP external port; for example, requesting
		 * 5000 with 5000 and 5001 taken returns 5002.
		 */
		private int enumerateMappings(String localIP, int requestedPort,
									   UPNPUrls urls,
									   String serviceType) {
			int index = 0;
			// Fixed-size output buffers that the native call fills with NUL-terminated text,
			// reused for every entry.
			byte[] intClient = new byte[16];
			byte[] intPort = new byte[6];
			byte[] extPort = new byte[6];
			byte[] protocol = new byte[4];
			byte[] desc = new byte[80];
			byte[] enabled = new byte[6];
			byte[] rHost = new byte[64];
			byte[] duration = new byte[16];

			getLogger().logNewLine(" - Current Port Mappings:");
			Set<Integer> taken = new HashSet<Integer>();
			boolean alreadyMapped = false;
			int res;
			do {
				res = service.UPNP_GetGenericPortMappingEntry(
						urls.controlURL,
						serviceType,
						index + "",
						extPort,
						intClient,
						intPort,
						protocol,
						desc,
						enabled,
						rHost,
						duration);
				String protocolString = Native.toString(protocol);
				String descString = Native.toString(desc);
				String mappingLocalAddress = Native.toString(intClient);
				try {
					// Entries whose port fields do not parse, such as empty buffers, are neither
					// logged nor counted as taken.
					int intPortValue = Integer.valueOf(Native.toString(intPort));
					int externalPortValue = Integer.valueOf(Native.toString(extPort));
					getLogger().logNewLine("    * ");
					getLogger().log(externalPortValue + "");
					getLogger().log(" -> ");
					getLogger().log(mappingLocalAddress);
					getLogger().log(":");
					getLogger().log(intPortValue + "");
					getLogger().log(" (");
					getLogger().log(protocolString);
					getLogger().log(") ");
					getLogger().log(descString);
					// The match uses client address, description and internal port only.
					if (localIP.equalsIgnoreCase(mappingLocalAddress) &&
							(SERVICE_DESCRIPTION.equalsIgnoreCase(descString) ||
									SERVICE_DESCRIPTION_OLD.equalsIgnoreCase(descString)) &&
							requestedPort == intPortValue) {
						alreadyMapped = true;
						externalPort = externalPortValue;
					}
					if ("TCP".equalsIgnoreCase(protocolString)) {
						taken.add(externalPortValue);
					}
				} catch (NumberFormatException e) {
					// not interesting, but the next entry is asked for all the same
					index++;
					continue;
				}
				index++;
			} while (res == MiniUPNP.UPNPCOMMAND_SUCCESS);

			if (alreadyMapped) {
				return -1;
			}

			while (taken.contains(requestedPort)) {
				requestedPort++;
			}
			return requestedPort;
		}

		/**
		 * Resolves the IGD anew, since the URLs are not kept between calls, and asks it to delete
		 * the TCP mapping on externalPort; both port fields keep their values.
		 */
		public void unmapPort() {
			if (externalPort != -1) {
				getLogger().logNewLine(" - Removing mapping for port "+externalPort);
			}
			UPNPUrls urls = new UPNPUrls();
			IGDdatas data = new IGDdatas();
			String localAddress = getIGD(device, urls, data);
			if (localAddress == null) {
				return;
			}
			String serviceType = Native
					.toString(data.servicetype);

			getLogger().logNewLine(" - Sending Delete Port Mapping Request... ");
			int res = service.UPNP_DeletePortMapping(urls.controlURL,
					serviceType, externalPort + "", "TCP", null);
			if (res == MiniUPNP.UPNPCOMMAND_SUCCESS) {
				getLogger().log("Done");
			} else {
				getLogger().log(
						"Error " + res + ": " + service.strupnperror(res));
			}
		}

		/**
		 * Drops an earlier mapping for a different local port first. On success or an existing
		 * match, localPort records the new port; on an add failure, externalPort goes back to -1
		 * and the outer error flag is set. If the IGD cannot be resolved, it returns without
		 * setting the flag.
		 */
		public void mapPort(int localPort) {
			if (this.localPort != -1 && this.localPort != localPort) {
				unmapPort();
			}
			UPNPUrls urls = new UPNPUrls();
			IGDdatas data = new IGDdatas();

			getLogger().newPage();
			getLogger().logNewLine("Setting port mapping for port " + localPort);

			String localAddress = getIGD(device, urls, data);
			if (localAddress == null) {
				return;
			}

			String serviceType = Native
					.toString(data.servicetype);

			// enumerate existing mappings to find out if one wasn't already added.
			int extPort = enumerateMappings(localAddress, localPort, urls, serviceType);
			// -1 means enumerateMappings found our mapping and already stored its external port,
			// so no request is sent.
			if (extPort == -1) {
				getLogger().logNewLine(" - Already mapped on external port "+externalPort);
				this.localPort = localPort;
				return;
			}
			getLogger().logNewLine(" - Sending request for mapping on external port "+extPort+"... ");
			int res = service.UPNP_AddPortMapping(
					urls.controlURL,
					serviceType,
					extPort + "",
					localPort + "",
					localAddress,
					SERVICE_DESCRIPTION,
					"TCP", null, null);
			if (res == MiniUPNP.UPNPCOMMAND_SUCCESS) {
				getLogger().log("Done");
				externalPort = extPort;
				this.localPort = localPort;
			} else {
				getLogger().log(
						"Error " + res + ": " + service.strupnperror(res));
				error = true;
				externalPort = -1;
			}
		}

		/**
		 * Resolves the IGD and reads the router's public address into a 20-byte buffer; null if
		 * either step fails.
		 */
		public String getExternalAddress() {
			UPNPUrls urls = new UPNPUrls();
			IGDdatas data = new IGDdatas();
			getLogger().newPage();
			getLogger().logNewLine("Getting external address");
			if (getIGD(device, urls, data) == null) {
				return null;
			}

			String serviceType = Native
					.toString(data.servicetype);

			byte[] address = new byte[20];
			getLogger().logNewLine(" - getting the actual address... ");
			int res = service.UPNP_GetExternalIPAddress(urls.controlURL,
					serviceType, address);
			if (res != MiniUPNP.UPNPCOMMAND_SUCCESS) {
				getLogger().log(
						"Error " + res + ": " + service.strupnperror(res));
				return null;
			}
			String addressString = Native.toString(address);
			getLogger().log("Done - " + addressString);
			return addressString;
		}

	}

	/**
	 * One wrapper per gateway node that mapPort has reached, kept across calls so recorded ports
	 * persist; being copy-on-write, iteration in destroy and getExternalAddresses works on a
	 * snapshot.
	 */
	private List<Device> devices = new CopyOnWriteArrayList<Device>();

	/**
	 * Looks up by object identity, so the same native node reuses its wrapper and the ports it
	 * recorded.
	 */
	private Device getDevice(UPNPDev device) {
		for (Device d : devices) {
			if (d.getDevice() == device) {
				return d;
			}
		}
		Device r = new Device(device);
		devices.add(r);
		return r;
	}


	/**
	 * Maps the port on every gateway entry, but entries that share a description URL are mapped
	 * once, through the first of them.
	 */
	public void mapPort(int port) {

		Set<String> used = new HashSet<String>();
		for (UPNPDev dev = _devices; dev != null; dev = dev.pNext) {
			if (!isInternetGateway(dev)) {
				continue;
			}
			String url = dev.descURL.getString(0);
			if (!used.contains(url)) {
				Device device = getDevice(dev);
				device.mapPort(port);
				used.add(url);
			}
		}
	}

	/**
	 * One entry per wrapper, each querying its router afresh; the address is null when that lookup
	 * fails, and the port is -1 when the mapping failed.
	 */
	public List<AddressAndPort> getExternalAddresses() {
		List<AddressAndPort> res = new ArrayList<AddressAndPort>();
		for (Device device : devices) {
			AddressAndPort addressAndPort = new AddressAndPort();
			addressAndPort.setAddress(device.getExternalAddress());
			addressAndPort.setPort(device.getExternalPort());
			addressAndPort.setRemote(true);
			res.add(addressAndPort);
		}
		return res;
	}

	private Logger getLogger() {
		return RemoteLogger.get("UPnP Port Mapper");
	}
}
