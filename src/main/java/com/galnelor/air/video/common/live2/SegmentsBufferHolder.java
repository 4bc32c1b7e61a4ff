/*
 * Each query copies the current buffer reference under the holder's lock and calls it outside the
 * lock, so a slow buffer never blocks set or cancel. With no buffer, queries return fixed
 * defaults: -1, null, false, or true for hasQuit. Owner tokens let a caller cancel the buffer only
 * if no newer token has been handed out since.
 */
package com.galnelor.air.video.common.live2;

/**
* Holder and proxy for the actual SegmentsBuffer
*/
public class SegmentsBufferHolder {

	/**
	 * Starts at 0, so the first token issued is 1.
	 */
	private long ownerToken = 0;
	private SegmentsBuffer segmentBuffer;
	
	public synchronized long getAndIncrementOwnerToken() {
		return ++ownerToken;
	}

	/**
	 * Cancels the current buffer but keeps the reference, unlike cancel(long).
	 */
	public void cancel() {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			buffer.cancel();
		}
	}

	public int getInitialSegment() {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.getInitialSegment();
		}
		return -1;
	}

	/**
	 * Acts only for the latest token holder. After tokens 1 and 2 are issued, cancel(1) returns
	 * false, while cancel(2) detaches the buffer, cancels it and returns true.
	 */
	public boolean cancel(long owner) {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			if (ownerToken == owner) {
				buffer = segmentBuffer;
				segmentBuffer = null;
			}
		}
		if (buffer != null) {
			buffer.cancel();
			return true;
		}
		return false;
	}

	public Segment getSegment(int segment) {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.getSegment(segment);
		}
		return null;
	}

	public boolean isAdditionalMissingSegment(int segment) {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.isAdditionalMissingSegment(segment);
		}
		return false;
	}

	public boolean hasSegment(int segment) {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.hasSegment(segment);
		}
		return false;
	}

	public boolean shouldWaitForSegment(int segment) {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.shouldWaitForSegment(segment);
		}
		return false;
	}

	public boolean hasQuit() {
		SegmentsBuffer buffer = null;
		synchronized (this) {
			buffer = segmentBuffer;
		}
		if (buffer != null) {
			return buffer.hasQuit();
		}
		// With no buffer, playback counts as ended.
		return true;
	}

	public boolean hasBuffer() {
		synchronized (this) {
			return segmentBuffer != null;
		}
	}

	/**
	 * The old buffer is swapped out under the lock and cancelled after it, so callers that already
	 * copied it may still see it briefly.
	 */
	public void set(SegmentsBuffer newBuffer) {
		SegmentsBuffer oldBuffer = null;
		synchronized (this) {
			oldBuffer = segmentBuffer;
			segmentBuffer = newBuffer;
		}
		if (oldBuffer != null) {
			oldBuffer.cancel();
		}
	}
	
}
