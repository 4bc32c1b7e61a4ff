/*
 * Asks the tracker whether the server can be reached and passes the result to registered
 * listeners. testConnection schedules a timer task that requests the server pin. The check itself
 * runs in serverPinAvailable, either on the timer thread or later on the pin-fetching thread, and
 * every listener receives the same boolean.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.video.common.registry.Registry;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests Air Video Server accessibility. Requires {@link ServerPinAction} to
 * obtain server pin. calls listeners
 * {@link ConnectionTestListener#connectionTestEnded(boolean)} when finished
 * testing
 * 
 * Test is always asynchronous (executed in background thread)
 * 
 * 
 */
public class TestConnectionAction extends Action implements ServerPinAction.ServerPinCallback {
	
	public TestConnectionAction(ActionManager actionManager) {
		super(actionManager);
	}

	@Override
	public void start() {
		// nothing to do here
	}

	@Override
	public void init(boolean enableRemote, boolean enablePortMapping) {
	}

	public void testConnection() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				getActionManager().getAction(ServerPinAction.class).getServerPin(TestConnectionAction.this);
			}
		};
		schedule(task, 0);
	}

	private List<ConnectionTestListener> listeners = new CopyOnWriteArrayList<ConnectionTestListener>();

	public void registerListener(ConnectionTestListener listener) {
		// Duplicates are ignored, so each listener is notified at most once per test.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(ConnectionTestListener listener) {
		listeners.remove(listener);
	}

	public void serverPinAvailable(String serverPin) {
		setState(State.IN_PROGRESS,	"Testing Air Video Server accessibility...");
		
		boolean reachable = Registry.get().getTrackerService().isServerAccessible(serverPin);
		
		setState(State.INACTIVE, null);
		
		// The copy-on-write list lets listeners register or unregister during notification without
		// disturbing this loop.
		for (ConnectionTestListener listener : listeners) {
			listener.connectionTestEnded(reachable);
		}
	}

	@Override
	public void retry() {
		// nothing to retry.
	}
	
	@Override
	public void setEnablePortMapping(boolean enablePortMapping) {
		
	}

	@Override
	public void setEnableRemote(boolean enableRemote) {
		
	}

	public static interface ConnectionTestListener {
		public void connectionTestEnded(boolean reachable);
	}


}
