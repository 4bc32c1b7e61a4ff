/*
 * Finds a segment of one quality among several encoder buffers, each started at some segment. The
 * buffer list is kept in order of last use: a hit moves its buffer to the end, and a miss starts a
 * new buffer at the requested segment, closing the oldest buffers until fewer than maxBuffers
 * remain. An AppleTV request for segment 0 gets its own start buffer, kept outside that list and
 * never evicted. Every buffer created is registered in the state's destroyables.
 */
package com.galnelor.air.video.common.live3;

import java.util.ArrayList;
import java.util.List;

public abstract class SegmentManager {
	private final LivePlaybackState state;
	private final String quality;

	public SegmentManager(LivePlaybackState state, String quality) {
		this.state = state;
		this.quality = quality;
	}

	private List<SegmentsBuffer> buffers = new ArrayList<SegmentsBuffer>();
	private SegmentsBuffer bufferAppleTVStart = null;

	public String getQuality() {
		return quality;
	}

	public synchronized void destroy() {
		for (SegmentsBuffer buffer : buffers) {
			buffer.destroy();
		}
		// a bit sketchy, but we know that buffers are also in this list, so that should not be a problem
		state.getDestroyables().removeAll(buffers);
		if (bufferAppleTVStart != null) {
			bufferAppleTVStart.destroy();
			state.getDestroyables().remove(bufferAppleTVStart);
		}
	}

	/**
	 * Changing the list inside the for-each is fine only because the method returns right after.
	 */
	public synchronized Segment getSegment(int segment, boolean isAppleTV) {
		for (SegmentsBuffer buffer : buffers) {
			Segment s = buffer.getSegment(segment);
			if (s != null) {
				buffers.remove(buffer);
				buffers.add(buffer);
				return s;
			}
		}
		if (isAppleTV) {
			if (bufferAppleTVStart != null) {
				Segment s = bufferAppleTVStart.getSegment(segment);
				if (s != null) {
					return s;
				}
			}
			// The start buffer is created once, for segment 0; later AppleTV misses take the
			// regular path below.
			if ((bufferAppleTVStart == null) && (segment == 0)) {
				bufferAppleTVStart = newSegmentBuffer(segment);
				return bufferAppleTVStart.getSegment(segment);
			}
		}
		SegmentsBuffer buffer = newSegmentBuffer(segment);
		int max = maxBuffers();
		// With max 1, the only existing buffer is closed before the new one is added. close leaves
		// the buffer in destroyables, so stop still destroys it.
		while (buffers.size() >= max) {
			SegmentsBuffer removed = buffers.remove(0);
			removed.close();
		}
		buffers.add(buffer);
		// Returns null unless onSegmentBegin has already run for this segment in the new buffer.
		return buffer.getSegment(segment);
	}

	protected abstract int maxBuffers();

	protected abstract void onError();

	private SegmentsBuffer newSegmentBuffer(int segment) {
		// The encoder offset is segment * segmentLength, so segment 3 with a length of 4 starts at
		// 12.
		SegmentsBuffer buffer = new SegmentsBuffer(state.getConversionId(), state.getInputPath(), state.getInitRequest(), segment * state.getSegmentLength(), quality, segment, state.getSegmentLength()) {
			@Override
			protected void onError() {
				SegmentManager.this.onError();
			}
		};
		state.getDestroyables().add(buffer);
		return buffer;
	}

}
