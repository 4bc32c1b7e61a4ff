/*
 * Holds one segment's bytes; readers block in waitForData until setData stores the data and wakes
 * them. A static set shared by all segments records those an AppleTV reader is waiting on, and
 * while that set is non-empty, shouldBeLowPriority is true for every other segment.
 */
package com.galnelor.air.video.common.live3;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Segment {
	private final int index;
	private byte[] data;

	public Segment(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Finished means data has been set to a non-null array.
	 */
	public synchronized boolean isFinished() {
		if (data != null) {
			return true;
		}
		return false;
	}

	public synchronized void setData(byte[] data) {
		this.data = data;
		notifyAll();
	}
	
	public synchronized byte[] getData() {
		return data;
	}

	public byte[] getDataBlocking(boolean isAppleTV) {
		waitForData(isAppleTV);
		return getData();
	}
	
	private static Set<Segment> appleTVWaitingForData = new CopyOnWriteArraySet<Segment>();

	public boolean shouldBeLowPriority() {
		if (!appleTVWaitingForData.isEmpty() && (!appleTVWaitingForData.contains(this))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Waits only once, with no loop. If the thread is interrupted, the trace is printed and the
	 * method returns with data possibly still null, so getDataBlocking can return null.
	 */
	public void waitForData(boolean isAppleTV) {
		synchronized (this) {
			if (data != null) {
				return;
			}
			if (isAppleTV) {
				appleTVWaitingForData.add(this);
			}
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// The segment leaves the AppleTV set whether the wait ends by notify or by
				// interrupt.
				appleTVWaitingForData.remove(this);
			}
		}
	}

}
