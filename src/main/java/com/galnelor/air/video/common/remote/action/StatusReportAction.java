/*
 * Reports to the tracker the server pin, the computer name and the addresses the server can be
 * reached on, or removes the server's entry when remote access is off or the server is stopped.
 * Each trigger schedules sendStatusReport on the timer: start, retry, a setting change, a server
 * start or stop, or a port-mapping change. That call asks ServerPinAction for the pin and
 * continues in serverPinAvailable once it arrives. That method decides whether to submit, records
 * the external address the tracker detected for the double-NAT check, and reschedules itself after
 * 5, 15 or 30 minutes. While the connection check is working and connected, an unchanged address
 * list is resent only after six hours.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ServerState;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.remote.RemoteLogger;
import com.galnelor.air.video.common.server.ServerManager;
import com.galnelor.common.log.Logger;
import com.galnelor.common.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * This action sends status report (including all external addresses and
 * services through which this server can be accessed).
 * 
 * 
 */
public class StatusReportAction extends Action implements ServerPinAction.ServerPinCallback,
		ServerManager.ServerListener, PortMapperAction.PortMapperListener {
	
	private boolean enableRemote;
	
	public StatusReportAction(ActionManager actionManager) {
		super(actionManager);
	}
	
	@Override
	public void init(boolean enableRemote, boolean enablePortMapping) {
		this.enableRemote = enableRemote;
	}

	
	@Override
	public void start() {
		// Listeners are registered before the first report, so later server and mapping changes
		// trigger new reports.
		Registry.get().getServerManager().registerServerListener(this);
		getActionManager().getAction(PortMapperAction.class).registerListener(this);

		sendStatusReportAsync();
	}
	
	private boolean enabled() {
		// Reports are submitted only when both hold; otherwise serverPinAvailable removes the
		// server state from the tracker.
		return  enableRemote && Registry.get().getServerManager().isRunning();
	}
	
	public void sendStatusReport() {
		// The report continues in serverPinAvailable, either right away on this thread or later on
		// the pin-fetching thread.
		getActionManager().getAction(ServerPinAction.class).getServerPin(this);
	}
	
	private static List<String> getLocalAddresses() {
		return NetworkUtil.getLocalAddresses();
	}
	
	private ServerState buildServerState(String serverPin) {
		ServerState serverState = new ServerState();
		
		serverState.setServerPin(serverPin);
		serverState.setBonjourName(Registry.get().getBonjour().getComputerName());
		
		List<AddressAndPort> addresses = new ArrayList<AddressAndPort>();
		
		int port = Registry.get().getServerManager().getPort();
		
		for (String address : getLocalAddresses()) {
			// Local entries carry the server port and a false flag; the final generic entry has no
			// address and a true flag.
			addresses.add(new AddressAndPort(address, port, false));
		}
		
		// gather all external addresses
		lastReportedExternalAddresses = getActionManager().getAction(PortMapperAction.class).getMappedAddresses();
		// The mapped list is also kept for isDoubleNat, so that check compares against the
		// external addresses of the latest built report.
		addresses.addAll(lastReportedExternalAddresses);
		
		// add generic address and port
		addresses.add(new AddressAndPort(null, Registry.get().getServerManager().getPort(), true));
		
		serverState.setAddresses(addresses);
		
		return serverState;
	}

	private int failedTries = 0;
	private List<AddressAndPort> lastReportedExternalAddresses;
	/**
	 * This is external address detected by server.
	 */
	private String lastDetectedExternalAddress;
	
	public boolean isDoubleNat() {
		// if no external address reported - not checking
		if (lastReportedExternalAddresses == null || lastReportedExternalAddresses.isEmpty()) {
			return false;
		}
		// external address not detected - not checking
		if (lastDetectedExternalAddress == null) {
			return false;
		}
		
		// now check if one of reported addresses is the same as detected one.
		// if not - Double Nat detected
		boolean same = false;
		for (AddressAndPort aap : lastReportedExternalAddresses) {
			if (lastDetectedExternalAddress.equals(aap.getAddress())) {
				// detected one found in the list. assume normal behaviour
				same = true;
				break;
			}
		}
		return !same;
	}

	private List<AddressAndPort> lastSentAddressAndPort = null;
	private long lastSendTime = 0;

	/**
	 * Compares with the list from the previous call. When the sizes match, each new entry is
	 * removed from the old copy, and an emptied copy means the entries are the same under
	 * AddressAndPort equality. For example, old [A,B] and new [B,A] leave nothing, so a send under
	 * six hours (21,600,000 ms) ago gives false. Differing sizes keep the old entries and force a
	 * send. The new list is stored as a copy, so these removals never touch the report's own list.
	 */
	private boolean needToSendStatusReport(List<AddressAndPort> newAddressAndPorts) {
		boolean needToSend = true;
		if (lastSentAddressAndPort != null) {
			if (lastSentAddressAndPort.size() == newAddressAndPorts.size()) {
				for (AddressAndPort address : newAddressAndPorts) {
					lastSentAddressAndPort.remove(address);
				}
			}
			if (lastSentAddressAndPort.size() == 0) {
				if (System.currentTimeMillis() - lastSendTime < 1000L * 60 * 60 * 6) {
					// unchanged addresses are only resent after six hours
					needToSend = false;
				}
			}
		}

		// remember addresses for the next comparison
		lastSentAddressAndPort = new ArrayList<AddressAndPort>(newAddressAndPorts);

		return needToSend;
	}

	@Override
	public synchronized void serverPinAvailable(String serverPin) {
		if (!enabled()) {
			// The disabled path disconnects the connection check and deletes the server's tracker
			// entry instead of submitting one; no new repeat is scheduled here.
			ConnectionCheck.getInstance().tryDisconnect();
			
			//if disabled - remove state from tracker
			setState(State.IN_PROGRESS, "Sending status report...");
			Registry.get().getTrackerService().removeServerState(serverPin);
			// the tracker holds no state now, so the next report is sent
			lastSentAddressAndPort = null;
			setState(State.INACTIVE, null);
		} else {
			ConnectionCheck.getInstance().tryConnectForTheFirstTime();

			ServerState serverState = buildServerState(serverPin);
			// 30 minutes applies when the connection check is not working; a working check lowers
			// it to 15, and a failed submission sets 5 or 15.
			int retryAfterMinutes = 30;

			getLogger().newPage();
			getLogger().log("Submitting status report:");
			getLogger().logNewLine(" - PIN: ");
			getLogger().log(serverState.getServerPin());
			getLogger().log(", BonjourName: ");
			getLogger().log(serverState.getBonjourName());
			getLogger().log(", Addresses:");
			for (AddressAndPort address : serverState.getAddresses()) {
				getLogger().log(" [");
				getLogger().log(address.getAddress());
				getLogger().log(":");
				getLogger().log("" + address.getPort());
				getLogger().log("]");
			}
			boolean connectionOk = ConnectionCheck.getInstance().isWorking();
			boolean needToSend;
			if (!connectionOk) {
				// Without a working connection check every run sends, and the comparison is
				// skipped, so lastSentAddressAndPort is not updated.
				needToSend = true;
			} else {
				needToSend = needToSendStatusReport(serverState.getAddresses());
				// When not connected, even unchanged addresses are sent and a reconnect attempt is
				// started.
				if (!ConnectionCheck.getInstance().isConnected()) {
					needToSend = true;
					// try to reconnect
					ConnectionCheck.getInstance().tryConnect();
				}

				retryAfterMinutes = 15;
			}

			if (needToSend) {
				setState(State.IN_PROGRESS, "Sending status report...");
				// The six-hour window in needToSendStatusReport counts from this moment.
				lastSendTime = System.currentTimeMillis();

				// A non-null result is the external address the tracker saw and marks success;
				// null marks failure.
				String detectedExternalAddress = Registry.get().getTrackerService().submitServerState(serverState);
				if (detectedExternalAddress != null) {
					failedTries = 0;
					lastDetectedExternalAddress = detectedExternalAddress;
					getLogger().logNewLine(" - Done (detected external IP " + lastDetectedExternalAddress + ")");
					if (isDoubleNat()) {
						setState(State.INACTIVE, "Warning: Possible double NAT detected! Make sure that only one router on your network is doing Network Address Translation.\nSee http://vendor.example/double-nat for more information.");
					} else {
						setState(State.INACTIVE, null);
					}
				} else {
					// failedTries counts consecutive failures and is checked before it is
					// incremented, so the first four failures retry after 5 minutes and the fifth
					// and later ones after 15; a success resets it to 0.
					if (failedTries > 3) {
						retryAfterMinutes = 15;
					} else {
						retryAfterMinutes = 5;
					}
					failedTries++;
					// the tracker got nothing, so the retry sends the same addresses again
					lastSentAddressAndPort = null;
					getLogger().logNewLine(" - Error submitting status report. Will retry in " + retryAfterMinutes + " minute(s).");
					setState(State.ERROR_WITH_RETRY, "Error sending status report. Will try in " + retryAfterMinutes + " minute(s). If this keeps happening please report this to support@vendor.example .");
				}
			} else {
				getLogger().logNewLine(" - Skipping sending status report.");
			}

			// Cancelling the previous repeat keeps a single pending periodic report even when
			// event triggers also produce reports.
			if (repeatTask != null) {
				repeatTask.cancel();
			}

			TimerTask repeat = new TimerTask() {
				@Override
				public void run() {
					sendStatusReport();
				}
			};
			// Converts minutes to milliseconds; for example, 15 gives 900,000 ms.
			schedule(repeat, retryAfterMinutes * 60 * 1000);
			repeatTask = repeat;

		}
	}
	
	private TimerTask repeatTask = null;
	private TimerTask lastAsync = null;
	/**
	 * Asynchronously calls {@link #sendStatusReport()} to start any listeners
	 * first
	 */
	private void sendStatusReportAsync() {
		// Cancelling a still-pending task collapses a burst of triggers into one run; a task that
		// has already run is unaffected.
		if (lastAsync !=null) {
			lastAsync.cancel();
			lastAsync = null;
		}
		
		lastAsync = new TimerTask() {
			@Override
			public void run() {
				sendStatusReport();
			}
		};
		
		// Zero delay runs the report on the timer instead of the calling thread, so callers such
		// as listener callbacks return first.
		schedule(lastAsync, 0);
	}

	@Override
	public void retry() {
		sendStatusReportAsync();
	}

	
	private static Logger getLogger() {
		return RemoteLogger.get("StatusReportAction");
	}
	
	@Override
	public void setEnablePortMapping(boolean enablePortMapping) {
		sendStatusReportAsync();
	}
	
	@Override
	public void setEnableRemote(boolean enableRemote) {
		// Stored before the report is scheduled, so enabled() sees the new value.
		this.enableRemote = enableRemote;
		sendStatusReportAsync();
	}

	
	/* server listener */
	public void serverStarted() {
		sendStatusReportAsync();
	}

	public void serverStopped() {
		sendStatusReportAsync();
	}
	
	/* portmapper listener */
	public void portMappingChanged() {
		// new mapping detected
		sendStatusReportAsync();
	}
}
