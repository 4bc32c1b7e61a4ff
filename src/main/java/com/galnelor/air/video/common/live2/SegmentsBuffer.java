/*
 * Buffers the segments that one segmenter and encoder pair produces for a live stream, starting
 * from a given segment. The constructor schedules startProcess on a daemon timer 250 ms later.
 * startProcess builds a segmenter whose callbacks feed addSegment and an encoder that starts at
 * offset initialSegment * segmentLength. Readers call getSegment, which moves segments older than
 * the requested one from the live list into a cache capped at ten. addSegment runs on the
 * segmenter's callback and holds it back while too many segments are pending or encoderShouldWait
 * says so.
 */
package com.galnelor.air.video.common.live2;

import com.galnelor.air.video.common.ff.live2.EncoderProcess;
import com.galnelor.air.video.common.ff.live2.SegmenterProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SegmentsBuffer {
	/**
	 * Segments the segmenter has added that no reader has moved past yet; addSegment appends and
	 * getSegment drains the older ones.
	 */
	private final List<Segment> segments = new CopyOnWriteArrayList<Segment>();
	private final Timer delayedStartTimer = new Timer("SegmentsBufferDelayedStart", true); //$NON-NLS-1$
	private final int segmentLength;
	
	/**
	 * Segments retired by getSegment, oldest first, trimmed from the front to segmentCacheMaxSize.
	 */
	private final List<Segment> segmentCache = new CopyOnWriteArrayList<Segment>();
	private final int segmentCacheMaxSize = 10;
	private final LivePlaybackState state;
	private final String quality;
	private final int initialSegment;
	private final int maxPreBuffer;
	private final boolean appleTV;
	
	private EncoderProcess encoderProcess;
	private SegmenterProcess segmenterProcess;

	public SegmentsBuffer(int initialSegment, int segmentLenth, LivePlaybackState livePlaybackState, String quality, int maxPreBuffer, boolean isAppleTV) {
		this.initialSegment = initialSegment;
		this.segmentLength = segmentLenth;
		this.state = livePlaybackState;
		this.quality = quality;
		this.maxPreBuffer = maxPreBuffer;
		this.appleTV = isAppleTV;
		// Until this task runs, encoderProcess and segmenterProcess are null, which the null
		// checks in cancel, shouldWaitForSegment and hasQuit allow for; if cancel runs first,
		// cancelling the timer discards the task and no process starts.
		delayedStartTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				startProcess();
			}
		}, 250);
	}
	
	public int getInitialSegment() {
		return initialSegment;
	}

	/**
	 * Finishes every pending segment before clearing the lists, then stops the timer, the encoder
	 * and the segmenter, in that order.
	 */
	public synchronized void cancel() {
		for (Segment s : segments) {
			s.finish();
		}
		segments.clear();
		segmentCache.clear();
		delayedStartTimer.cancel();
		if (encoderProcess!= null) {
			encoderProcess.stop();
		}
		if (segmenterProcess != null) {
			segmenterProcess.stop();
		}
	}


	/**
	 * The cache is searched first, then the live list, where the last match wins. On a hit, every
	 * lower index moves to the cache: with live segments 3, 4, 5 and 6, asking for 5 leaves 5 and
	 * 6 live and caches 3 and 4. A miss changes nothing and returns null.
	 */
	public synchronized Segment getSegment(int segment) {
		Segment res = null;
		for (Segment s : segmentCache) {
			if (s.getIndex() == segment) {
				return s;
			}
		}
		for (Segment s : segments) {
			if (s.getIndex() == segment) {
				res = s;
			}
		}
		if (res != null) {
			List<Segment> toRemove = new ArrayList<Segment>();
			for (Segment s : segments) {
				if (s.getIndex() < segment) {
					toRemove.add(s);
				}
			}
			segments.removeAll(toRemove);
			segmentCache.addAll(toRemove);
			while (segmentCache.size() > segmentCacheMaxSize) {
				segmentCache.remove(0);
			}
		}
		return res;
	}
	
	public boolean hasSegment(int segment) {
		for (Segment s : segmentCache) {
			if (s.getIndex() == segment) {
				return true;
			}
		}
		for (Segment s : segments) {
			if (s.getIndex() == segment) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True if the segment exists, or if this is the initial segment and nothing has been produced
	 * yet, or if the segmenter is still running and the previous segment exists. The
	 * getSegment(segment-1) call also retires older segments to the cache.
	 */
	public boolean shouldWaitForSegment(int segment) {
		if (hasSegment(segment)) {
			return true;
		}
		if (((segmenterProcess == null) && (initialSegment == segment) && segments.isEmpty())
				|| ((segmenterProcess != null) && !segmenterProcess.hasQuit() && (((initialSegment == segment) && segments.isEmpty()) || getSegment(segment-1) != null))) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only after the segmenter has quit, for the segment just past the last one held; both
	 * getSegment calls can move segments into the cache.
	 */
	public boolean isAdditionalMissingSegment(int segment) {
		if ((segmenterProcess != null) && segmenterProcess.hasQuit() && (getSegment(segment) == null) && (getSegment(segment-1) != null)) {
			return true;
		}
		return false;
	}
	
	public boolean hasQuit() {
		if (segmenterProcess != null && segmenterProcess.hasQuit()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Counters shared by all instances. For example, 3,000,000 bytes over a total time of 12 gives
	 * 3000 * 8 / 12 = 2000 kbit/s, in integer arithmetic.
	 */
	static long bytes = 0;
	static long time = 0;
	
	private static void countBitrate(boolean finished, byte[] data, int segmentLength) {
		bytes += data.length;
		if (finished) {
			time += segmentLength;
			int bitrate = (int) (bytes/1000*8/time);
			System.out.println("\n\nBitrate: " + bitrate + "kbit/s");
		}
	}
	
	private final boolean countBitrate = false;
	
	/**
	 * The segmenter is built first because the encoder takes it as an argument; only the encoder
	 * is started here.
	 */
	private synchronized void startProcess() {
		segmenterProcess = new SegmenterProcess(initialSegment, segmentLength) {
			@Override
			protected void onSegmentRead(int segmentNumber, byte[] data, boolean finished) {
				addSegment(segmentNumber, data, finished);
			}
			
			@Override
			protected void onError() {
				SegmentsBuffer.this.onError();
			}
			
			@Override
			public void setRealAmountOfSegments(int amount) {
				getLogger().logNewLine("Real amount of segments: " + amount);
				SegmentsBuffer.this.setRealAmountOfSegments(amount);
			}
		};
		encoderProcess = new EncoderProcess(state.getConversionId(), state.getInputPath(), state.getInitRequest(), initialSegment * segmentLength, segmenterProcess, quality, appleTV) {
			@Override
			protected void onError() {
				SegmentsBuffer.this.onError();
			}
		};
		encoderProcess.start();
	}
	
	public abstract void setRealAmountOfSegments(int amount);
	
	protected abstract void onError();
	
	protected abstract boolean encoderShouldWait();
	
	/**
	 * A segment number already in the live list gets the new data appended; otherwise a new
	 * segment is added before the waits, so it counts toward the limit. With maxPreBuffer 3, the
	 * callback sleeps while four or more segments are live, until getSegment retires some.
	 */
	private void addSegment(int segmentNumber, byte[] data, boolean finished) {
		Segment s = null;
		for (Segment i : segments) {
			if (i.getIndex() == segmentNumber) {
				s = i;
				break;
			}
		}
		int preBuffer = maxPreBuffer;
		if (s == null) {
			s = new Segment(segmentNumber);
			segments.add(s);
		}
		while (segments.size() > preBuffer) {
			sleep(50);
		}
		// make sure encoder is not to far behind other encoders
		while (encoderShouldWait()) {
			sleep(200);
		}
		s.addData(data);
		if (finished) {
			s.finish();
		}
	}
	
	/**
	 * An interrupt is printed and ignored, so the polling loops in addSegment keep waiting.
	 */
	private static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
