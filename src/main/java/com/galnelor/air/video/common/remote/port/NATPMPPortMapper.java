/*
 * Talks NAT-PMP to the gateway through the native NATPMP binding to learn the public IP and open a
 * TCP port mapping. Each request method sends one message on the shared natpmp handle, then polls
 * readnatpmpresponseorretry every 10 ms until it stops asking to retry or a deadline passes. The
 * deadline is 1 s for available and for the removal in destroy, and 30 s for getExternalAddress
 * and mapPort. init must succeed before available can return true. mapPort records the ports that
 * getExternalAddresses and destroy later use, and sets the error flag that resetError clears.
 */
package com.galnelor.air.video.common.remote.port;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.video.common.remote.RemoteLogger;
import com.galnelor.air.video.common.remote.port.raw.NATPMP;
import com.galnelor.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * NAT-PMP implementation of PortMapper. One natpmp_t handle per instance is opened by init and
 * released by destroy; all requests go through it, one at a time, since a reply read there is not
 * matched to its request.
 */
public class NATPMPPortMapper implements PortMapper {

	NATPMP service = NATPMP.INSTANCE;
	NATPMP.natpmp_t natpmp = new NATPMP.natpmp_t();

	/**
	 * Set only by init; while it is false, available returns false without sending anything.
	 */
	protected boolean initOK;

	/**
	 * Set by mapPort on a send failure, a timeout or an error reply, and cleared only by
	 * resetError.
	 */
	private boolean error = false;

	public void resetError() {
		error = false;
	}

	public boolean wasError() {
		return error;
	}

	/**
	 * Pause between response polls; an interrupt is printed and swallowed, so polling goes on with
	 * the thread's interrupt status cleared.
	 */
	private void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Probes support by asking for the public address and waiting about 1 s at most; any reply
	 * with result 0 counts as support, and the address in it is discarded.
	 */
	public synchronized boolean available() {
		if (!initOK) {
			return false;
		}

		getLogger().newPage();
		getLogger().logNewLine("Trying to determine if NAT-PMP is supported");
		getLogger().logNewLine(" - attempting to get external IP");
		int res = service
				.sendpublicaddressrequest(natpmp);
		// 2 bytes sent means the request went out
		if (res == 2) {
			getLogger().logNewLine(" - request sent. waiting for response...");
			long start = System.currentTimeMillis();
			NATPMP.natpmpresp_t response = new NATPMP.natpmpresp_t();
			// Reads at least once, and the 10 ms sleep follows every read, so even a reply caught
			// on the first read costs 10 ms.
			do {
				res = service.readnatpmpresponseorretry(
						natpmp, response);
				sleep();
			} while (res == NATPMP.NATPMP_TRYAGAIN
					&& (System.currentTimeMillis() - start) < 1000);

			if (res == 0) {
				getLogger().logNewLine(" - done. NAT-PMP IS supported");
				return true;
			} else if (res == NATPMP.NATPMP_TRYAGAIN) {
				getLogger().logNewLine(
						" - response timeout. NAT-PMP is NOT supported.");
				return false;
			} else {
				getLogger().logNewLine(
						" - response error " + res + " - "
								+ service.strnatpmperr(res)
								+ ". NAT-PMP is NOT supported.");
				return false;
			}
		} else {
			getLogger().logNewLine(
					" - error " + res + " - " + service.strnatpmperr(res));

			return false;
		}
	}

	/**
	 * The outcome is stored in initOK, which is what gates available.
	 */
	public synchronized void init() {
		getLogger().newPage();
		getLogger().logNewLine("Initializing NAT-PMP Mapper... ");
		int res = service.initnatpmp(natpmp, 0, 0);
		if (res == 0) {
			getLogger().log("done");
			initOK = true;
		} else {
			getLogger().log("error " + res + " - " + service.strnatpmperr(res));
			initOK = false;
		}
	}

	/**
	 * Removes the mapping mapPort recorded, if any, waiting up to 1 s for the reply, then closes
	 * the handle; the close runs whether or not the removal succeeded.
	 */
	public synchronized void destroy() {
		getLogger().newPage();
		if (localPort != -1) {
			// a request with lifetime 0 removes the mapping (RFC 6886)
			getLogger().logNewLine("Removing mapping for port " + localPort + "... ");
			int res = service.sendnewportmappingrequest(natpmp, NATPMP.NATPMP_PROTOCOL_TCP, (short) localPort, (short) 0, 0);
			if (res == 12) {
				long start = System.currentTimeMillis();
				NATPMP.natpmpresp_t response = new NATPMP.natpmpresp_t();
				do {
					res = service.readnatpmpresponseorretry(natpmp, response);
					sleep();
				} while (res == NATPMP.NATPMP_TRYAGAIN && (System.currentTimeMillis() - start) < 1000);
			}
			getLogger().log(res == 0 ? "done" : "error " + res + " - " + service.strnatpmperr(res));
		}
		getLogger().logNewLine("Closing NAT-PMP Mapper... ");
		int res = service.closenatpmp(natpmp);
		if (res == 0) {
			getLogger().log("done");
		} else {
			getLogger().log("error " + res + " - " + service.strnatpmperr(res));
		}
	}

	/**
	 * Returns the public IPv4 address as dotted text, or null on a send failure, an error reply or
	 * no reply within 30 s.
	 */
	public synchronized String getExternalAddress() {
		getLogger().newPage();
		getLogger().logNewLine("Trying to determine NAT-PMP external IP");
		int res = service
				.sendpublicaddressrequest(natpmp);
		if (res == 2) {
			getLogger().logNewLine(" - request sent. waiting for response... ");
			long start = System.currentTimeMillis();
			NATPMP.natpmpresp_t response = new NATPMP.natpmpresp_t();
			do {
				res = service.readnatpmpresponseorretry(
						natpmp, response);
				sleep();
			} while (res == NATPMP.NATPMP_TRYAGAIN
					&& (System.currentTimeMillis() - start) < 30000);

			if (res == 0) {
				// The reply union is read as its publicaddress member, the shape a public address
				// request is answered with.
				NATPMP.natpmpresp_t.PNUUnion.publicaddress address = (NATPMP.natpmpresp_t.PNUUnion.publicaddress) response.pnu.getTypedValue(NATPMP.natpmpresp_t.PNUUnion.publicaddress.class);
				String ip;
				// inet_ntoa is tried first; if the native library does not export it, JNA throws
				// UnsatisfiedLinkError and the binding's natpmp_inet_ntoa converts the address
				// instead.
				try {
					ip = service.inet_ntoa(address.addr);
				} catch (UnsatisfiedLinkError e) {
					ip = service.natpmp_inet_ntoa(address.addr);
				}
				getLogger().logNewLine(
						" - done: External Address: "
								+ ip);
				return ip;
			} else if (res == NATPMP.NATPMP_TRYAGAIN) {
				getLogger().logNewLine(" - response timeout.");
				return null;
			} else {
				getLogger().logNewLine(
						" - response error " + res + " - "
								+ service.strnatpmperr(res) + ".");
				return null;
			}
		} else {
			getLogger().logNewLine(
					" - error " + res + " - " + service.strnatpmperr(res));
			return null;
		}
	}

	/**
	 * Public port from the last successful mapPort, as an unsigned value; -1 until then, and left
	 * unchanged when a later mapPort fails.
	 */
	int externalPort = -1;

	/**
	 * The local port of the last successful mapping, removed by destroy; -1 when none.
	 */
	int localPort = -1;

	public int getExternalPort() {
		return externalPort;
	}

	/**
	 * Always a single entry; the address is fetched afresh (up to 30 s) and may be null, and the
	 * port is -1 if no mapping has succeeded.
	 */
	public List<AddressAndPort> getExternalAddresses() {
		List<AddressAndPort> result = new ArrayList<AddressAndPort>();
		AddressAndPort address = new AddressAndPort();
		address.setAddress(getExternalAddress());
		address.setPort(getExternalPort());
		address.setRemote(true);
		result.add(address);
		return result;
	}

	/**
	 * Asks for a TCP mapping whose public port equals localPort; whatever port the reply grants is
	 * what externalPort records.
	 */
	public synchronized void mapPort(int localPort) {
		getLogger().newPage();
		getLogger().logNewLine("Trying to map port " + localPort + " using NAT-PMP");
		// The short casts keep the low 16 bits, so ports above 32767 travel as negative shorts.
		int res = service
				.sendnewportmappingrequest(natpmp,
						NATPMP.NATPMP_PROTOCOL_TCP, (short) localPort,
						(short) localPort, 99000*1000);
		// 12 bytes sent means the request went out
		if (res == 12) {
			getLogger().logNewLine(" - request sent. waiting for response...");
			long start = System.currentTimeMillis();
			NATPMP.natpmpresp_t response = new NATPMP.natpmpresp_t();
			do {
				res = service.readnatpmpresponseorretry(
						natpmp, response);
				sleep();
			} while (res == NATPMP.NATPMP_TRYAGAIN
					&& (System.currentTimeMillis() - start) < 30000);

			if (res == 0) {
				NATPMP.natpmpresp_t.PNUUnion.newportmapping newportmapping = (NATPMP.natpmpresp_t.PNUUnion.newportmapping)response.pnu.getTypedValue(NATPMP.natpmpresp_t.PNUUnion.newportmapping.class);
				externalPort = newportmapping.mappedpublicport;
				// Recorded so that destroy can remove this mapping later.
				this.localPort = localPort;
				// For example, a granted port of 50000 arrives as -15536 and becomes -15536 +
				// 65536 = 50000.
				if (externalPort < 0) {
					// externalport is a short
					externalPort += 65536;
				}
				getLogger().logNewLine(" - done: External Port: " + externalPort);
			} else if (res == NATPMP.NATPMP_TRYAGAIN) {
				getLogger().logNewLine(" - response timeout.");
				error = true;
			} else {
				getLogger().logNewLine(
						" - response error " + res + " - "
								+ service.strnatpmperr(res) + ".");
				error = true;
			}

		} else {
			getLogger().logNewLine(
					" - error " + res + " - " + service.strnatpmperr(res));
			error = true;
		}
	}

	private Logger getLogger() {
		return RemoteLogger.get("NAT-PMP Port Mapper");
	}

}
