/*
 * Process-wide singleton that keeps one keep-alive TCP socket to the tracker host on port 1234 and
 * reports whether it still works. tryConnect opens a socket and records success in working.
 * isConnected probes the socket by writing to it, and tryDisconnect closes it and resets the flag.
 * Every state access is synchronized on the single instance.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.video.common.remote.RemoteLogger;
import com.galnelor.common.log.Logger;

import java.io.IOException;
import java.net.Socket;

public class ConnectionCheck {

	private static final ConnectionCheck instance = new ConnectionCheck();

	public static ConnectionCheck getInstance() {
		return instance;
	}

	private ConnectionCheck() {
	}
	
	private Socket socket = null;
	private boolean working = true;

	public synchronized void tryConnectForTheFirstTime() {
		// A failed first attempt leaves socket null, so a later call here tries again.
		if (socket != null) {
			return;
		}
		tryConnect();
	}

	public synchronized void tryConnect() {
		getLogger().logNewLine("Trying to connect to service... ");
		try {
			socket = new Socket(System.getProperty("tracker-host", "service-host.example"), 1234);
			socket.setKeepAlive(true);
			socket.setSoTimeout(50);
			working = true;
			getLogger().logNewLine("Done");
		} catch (Exception e) {
			getLogger().logNewLine("Failed: " + e.getMessage());
			working = false;
		}
	}

	public synchronized void tryDisconnect() {
		if (socket != null) {
			working = true;
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	public synchronized boolean isWorking() {
		return working;
	}

	public synchronized boolean isConnected() {
		try {
			// A first write to a dropped peer can still succeed locally; the 300 ms pause lets a
			// reset arrive so the second write fails. The lock is held during the pause, so other
			// calls wait.
			if (socket == null || !working) {
				return false;
			}
			socket.getOutputStream().write(0);
			socket.getOutputStream().flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			socket.getOutputStream().write(0);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static Logger getLogger() {
		return RemoteLogger.get("ConnectionCheck");
	}

	public static void main(String[] args) {
		ConnectionCheck connectionCheck = ConnectionCheck.getInstance();
		while (true) {
			System.out.println("Connected: " + connectionCheck.isConnected() + ", working: "
					+ connectionCheck.isWorking());
			try {
				System.in.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!connectionCheck.isConnected()) {
				connectionCheck.tryConnect();
			}
		}
	}
}
