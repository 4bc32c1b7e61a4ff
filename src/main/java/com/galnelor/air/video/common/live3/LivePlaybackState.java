/*
 * Holds the per-playback settings for one input file and client: the segment length, chosen from
 * the bitrate and LAN flags, and the duration taken from a thumbnail snapshot. writeIndex writes
 * the playlist, and getSegment serves segments through one SegmentManager at a time, rebuilt
 * whenever the requested quality changes. stop destroys that manager and every object registered
 * in the destroyables list. Timestamps of zero-length segments decide whether an AppleTV client
 * gets two encoder buffers instead of one.
 */
package com.galnelor.air.video.common.live3;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.registry.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LivePlaybackState {
	
	public interface Destroyable {
		void destroy();
	}
	
	private final List<Destroyable> destroyables = new CopyOnWriteArrayList<Destroyable>();
	
	private final String clientIdentifier;
	private final String inputPath;
	private final FFConversionRequest initRequest;
	private final int segmentLength;
	private final float duration;
	private final String conversionId;

	public LivePlaybackState(String conversionId, String inputPath, FFConversionRequest livePlaybackInitRequest, String clientIdentifier, boolean hasMultipleBitrates, boolean isLAN) {
		this.initRequest = livePlaybackInitRequest;
		this.clientIdentifier = clientIdentifier;
		this.inputPath = inputPath;
		this.conversionId = conversionId;
		// With multiple bitrates, segments are 6 long on a LAN and 10 otherwise; with a single
		// bitrate they are 4 either way.
		if (hasMultipleBitrates) {
			segmentLength  = isLAN ? 6 : 10;
		} else {
			segmentLength = isLAN ? 4 : 4;
		}
		// A cache miss falls back to parsing the file; the duration comes from whichever snapshot
		// is found.
		FFVideoSnapshot snapshot = Registry.get().getThumbnailCache().get(inputPath);
		if (snapshot == null) {
			snapshot = Registry.get().getThumbnailParser().parseThumbnail(inputPath, true);
		}
		duration = snapshot.getDuration();
	}
	
	protected abstract void onError();
	
	public List<Destroyable> getDestroyables() {
		return destroyables;
	}

	public String getConversionId() {
		return conversionId;
	}
	
	public String getInputPath() {
		return inputPath;
	}

	public FFConversionRequest getInitRequest() {
		return initRequest;
	}
	
	public int getSegmentLength() {
		return segmentLength;
	}

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	/**
	 * Writes an M3U playlist with one entry per segmentLength of duration, numbered from 0, and
	 * shortens the last entry. For a duration of 10.5 and a length of 4, the entries are 4, 4 and
	 * 2; a last entry under one second, as for 8.3, is listed as 1.
	 */
	public synchronized void writeIndex(Writer writer, String urlPrefix, String urlSuffix) {
		try {
			writer.write("#EXTM3U\n"); //$NON-NLS-1$
			writer.write("#EXT-X-TARGETDURATION:" + segmentLength + "\n");
			int currentSegment = 0;
			// A duration of zero or less writes only the header and the end tag.
			for (int time = 0; time < duration; time += segmentLength) {
				int sl = segmentLength;
				if (time + segmentLength > duration) {
					sl = Math.max(1, (int) duration - time);
				}
				writer.write("#EXTINF:" + sl + ",\n"); //$NON-NLS-1$
				writer.write(urlPrefix);
				writer.write("" + currentSegment);
				writer.write(urlSuffix);
				writer.write("\n");
				currentSegment++;
			}
			writer.write("#EXT-X-ENDLIST\n"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private SegmentManager segmentManager = null;

	private boolean wasAppleTV = false;

	/**
	 * Once any AppleTV request is seen, wasAppleTV stays true for the rest of the playback. A
	 * request in a different quality destroys the current manager and all of its buffers before a
	 * new one is built.
	 */
	public synchronized Segment getSegment(String quality, int segment, boolean isAppleTV) {
		if (isAppleTV) {
			wasAppleTV  = true;
		}
		if ((segmentManager != null) && !segmentManager.getQuality().equals(quality)) {
			segmentManager.destroy();
			segmentManager = null;
		}
		if (segmentManager == null) {
			segmentManager = new SegmentManager(this, quality) {
				@Override
				protected int maxBuffers() {
					// Read on every call, so the limit rises to 2 as soon as the zero-length burst
					// condition holds and drops back to 1 when it passes.
					if (wasAppleTV && tooManyZeroLengthSegments()) {
						return 2;
					}
					return 1;
				}

				@Override
				protected void onError() {
					LivePlaybackState.this.onError();
				}
			};
		}
		return segmentManager.getSegment(segment, isAppleTV);
	}
	
	/**
	 * The manager goes first, and its destroy removes its buffers from destroyables. Each
	 * remaining destroyable is called on its own, with exceptions printed so that one failure does
	 * not skip the rest.
	 */
	public void stop() {
		if (segmentManager != null) {
			segmentManager.destroy();
		}
		for (Destroyable d : destroyables) {
			try {
				d.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Arrival times in milliseconds, oldest first, capped at MAX_ZERO_LENGTH_TIMESTAMPS by
	 * hadZeroLengthSegment.
	 */
	private final List<Long> zeroLengthSegmentTimestamps = new ArrayList<Long>();
	
	private static final int MAX_ZERO_LENGTH_TIMESTAMPS = 20;
	private static final long MAX_ZERO_LENGTH_SEGMENT_DURATION = 10000;
	
	/**
	 * True when 20 timestamps are held and the oldest is under 10000 ms old, meaning 20
	 * zero-length segments arrived within the last 10 seconds.
	 */
	private synchronized boolean tooManyZeroLengthSegments() {
		if (zeroLengthSegmentTimestamps.size() >= MAX_ZERO_LENGTH_TIMESTAMPS
			&& System.currentTimeMillis() - zeroLengthSegmentTimestamps.get(0) < MAX_ZERO_LENGTH_SEGMENT_DURATION) {
			return true;
		}
		return false;
	}

	public synchronized void hadZeroLengthSegment() {
		zeroLengthSegmentTimestamps.add(System.currentTimeMillis());
		while (zeroLengthSegmentTimestamps.size() > MAX_ZERO_LENGTH_TIMESTAMPS) {
			zeroLengthSegmentTimestamps.remove(0);
		}
	}

}
