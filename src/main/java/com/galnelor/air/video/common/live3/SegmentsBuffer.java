/*
 * Wraps one SegmentedEncoderProcess started at a given segment and tracks its output in two lists:
 * read-ahead, holding segments begun but not yet requested, and already-requested, holding the
 * last segments handed out. The process's callbacks add placeholder segments as they begin, fill
 * them as they end, which wakes waiting readers, and ask whether encoding should run at low
 * priority. close and destroy both stop the process and drop finished segments.
 */
package com.galnelor.air.video.common.live3;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.live2.SegmentedEncoderProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SegmentsBuffer implements LivePlaybackState.Destroyable {
	private final SegmentedEncoderProcess process;
	private final List<Segment> segmentsAlreadyRequested = new CopyOnWriteArrayList<Segment>();
	private final List<Segment> segmentsReadAhead = new CopyOnWriteArrayList<Segment>();

	public SegmentsBuffer(String playbackId, String inputPath, FFConversionRequest request, int offset, String quality, int initialSegment, int segmentLength) {
		// The random UUID makes each buffer's process id distinct, even within one playback.
		process = new SegmentedEncoderProcess(playbackId + UUID.randomUUID().toString(), inputPath, request, offset, quality, initialSegment, segmentLength) {
			@Override
			public void onSegmentEnd(int segment, byte[] segmentData) {
				// Data for a segment that is no longer tracked, for instance after cleanup, is
				// dropped.
				Segment s = getSegmentInternal(segment);
				if (s != null) {
					s.setData(segmentData);
				}
			}

			@Override
			public void onError() {
				SegmentsBuffer.this.onError();
			}

			@Override
			public boolean shouldBeRunningLowPriority(int segment) {
				Segment s = getSegmentInternal(segment);
				if ((s != null) && s.shouldBeLowPriority()) {
					return true;
				}
				return false;
			}

			@Override
			public void onSegmentBegin(int segment) {
				Segment s = new Segment(segment);
				segmentsReadAhead.add(s);
				// The new segment is already counted, so the encoder callback sleeps while an
				// earlier segment is still unrequested. getSegment moving it, or cleanup clearing
				// the list, releases the callback.
				while (segmentsReadAhead.size() >= 2) {
					SegmentsBuffer.sleep();
				}
			}
		};
		process.start();
	}

	protected abstract void onError();

	/**
	 * A read-ahead hit moves the segment to the requested list, which keeps only the 15 most
	 * recent; the 16th request drops the oldest one. Repeat requests are then served from that
	 * list.
	 */
	public synchronized Segment getSegment(int segment) {
		for (Segment s : segmentsReadAhead) {
			if (s.getIndex() == segment) {
				segmentsReadAhead.remove(s);
				segmentsAlreadyRequested.add(s);
				if (segmentsAlreadyRequested.size() > 15) {
					segmentsAlreadyRequested.remove(0);
				}
				return s;
			}
		}
		for (Segment s : segmentsAlreadyRequested) {
			if (s.getIndex() == segment) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Unfinished segments from both lists are kept in the requested list so that onSegmentEnd can
	 * still fill them. Emptying the read-ahead list also frees an onSegmentBegin that is sleeping.
	 */
	public synchronized void cleanup() {
		List<Segment> inProgress = new ArrayList<Segment>();
		for (Segment s : segmentsAlreadyRequested) {
			if (!s.isFinished()) {
				inProgress.add(s);
			}
		}
		for (Segment s : segmentsReadAhead) {
			if (!s.isFinished()) {
				inProgress.add(s);
			}
		}
		segmentsAlreadyRequested.clear();
		segmentsReadAhead.clear();
		segmentsAlreadyRequested.addAll(inProgress);
	}

	public synchronized void close() {
		process.destroy();
		cleanup();
	}

	/**
	 * Same steps as close, but without holding the buffer's lock.
	 */
	public void destroy() {
		process.destroy();
		cleanup();
	}

	private synchronized Segment getSegmentInternal(int segment) {
		for (Segment s : segmentsAlreadyRequested) {
			if (s.getIndex() == segment) {
				return s;
			}
		}
		for (Segment s : segmentsReadAhead) {
			if (s.getIndex() == segment) {
				return s;
			}
		}
		return null;
	}

	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
