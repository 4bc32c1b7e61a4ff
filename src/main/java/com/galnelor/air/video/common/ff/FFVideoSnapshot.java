/*
 * Holds probe results for a media file: duration, bitrate, size, an optional snapshot image and an
 * ordered list of typed streams. Stream subclasses carry per-type details, and the lookups scan
 * the list in order and return the first match. A video stream's display size is derived from its
 * original size by computeWidthHeight, so the original width and height must be set first.
 * setSnapshotImageResizeAspect then resizes the snapshot to that display size.
 * FFVideoFrameProperties reads the original size from here when building a crop.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.common.util.Check;
import com.galnelor.common.util.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FFVideoSnapshot implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum StreamType {
		VIDEO, AUDIO, SUBTITLE
	}

	/**
	 * getStreams returns this list itself, so callers add streams through it. Insertion order
	 * decides which stream each lookup finds first.
	 */
	private final List<Stream> streams = new ArrayList<Stream>();
	private Float duration;
	private Integer bitrate;
	private Long fileSize;

	public void setDuration(final Float duration) {
		this.duration = duration;
	}

	public Float getDuration() {
		return duration;
	}

	public void setBitrate(final Integer bitrate) {
		this.bitrate = bitrate;
	}
	
	public Integer getBitrate() {
		return bitrate;
	}

	public List<Stream> getStreams() {
		return streams;
	}
	
	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	private byte[] snapshotImage;

	/**
	 * Resizes only when the display size differs from the original size. For example, 720x576
	 * shown at 16:9 becomes 720x405. If resizing throws, the stack trace is printed and the
	 * unresized bytes are stored. Without a video stream the bytes are stored as given.
	 */
	public void setSnapshotImageResizeAspect(byte[] snapshotImage) {
		VideoStream vs = getVideoStream();
		if (vs != null) {
			int width = vs.getWidth();
			int height = vs.getHeight();
			if (vs.getOriginalWidth() != width || vs.getOriginalHeight() != height) {
				try {
					snapshotImage = ImageUtil.resizeImageAsJPG(snapshotImage, width, height);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		setSnapshotImage(snapshotImage);
	}

	public void setSnapshotImage(byte[] snapshotImage) {
		this.snapshotImage = snapshotImage;
	}

	public byte[] getSnapshotImage() {
		return snapshotImage;
	}

	/**
	 * Matches the stream's own index field, not its list position, and returns null when nothing
	 * matches.
	 */
	public Stream getStream(int index) {
		for (Stream s : getStreams()) {
			if (s.getIndex() == index) {
				return s;
			}
		}
		return null;
	}

	public static abstract class Stream implements Serializable {
		private static final long serialVersionUID = 1L;

		private final StreamType streamType;
		private String language;

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getLanguage() {
			return language;
		}

		/**
		 * The type is fixed here and checked with Check.argumentNotNull before it is stored;
		 * lookups compare against it.
		 */
		public Stream(final StreamType streamType) {
			Check.argumentNotNull(streamType, "streamType");
			this.streamType = streamType;
		}

		public StreamType getStreamType() {
			return streamType;
		}

		/**
		 * This is the stream's own number, used by getStream and getAudioStream, and it is
		 * independent of list order.
		 */
		private int index;

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(getClass().getSimpleName());
			b.append(" Index: ");
			b.append(getIndex());
			b.append(" Language: ");
			b.append(getLanguage());
			return b.toString();
		}
	}

	public static class VideoStream extends Stream {
		private static final long serialVersionUID = 1L;

		private String codec;

		public VideoStream() {
			super(StreamType.VIDEO);
		}

		public void setCodec(String codec) {
			this.codec = codec;
		}

		public String getCodec() {
			return codec;
		}

		private int width;

		private int height;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		private Double frameRate;

		public void setFrameRate(Double frameRate) {
			this.frameRate = frameRate;
		}

		public Double getFrameRate() {
			return frameRate;
		}

		/**
		 * If the display aspect darX/darY is within 0.1 of originalWidth/originalHeight, the
		 * original size is kept. Otherwise width stays the original and height is divided by
		 * targetAR/actualAR. For 720x576 with 16:9: 1.778/1.25 is about 1.422, and 576/1.422 gives
		 * height 405.
		 */
		public void computeWidthHeight(int parX, int parY, int darX, int darY) {
			double targetAR = (double) darX / (double) darY;
			double actualAR = (double) getOriginalWidth() / (double) getOriginalHeight();
			if (Math.abs(targetAR - actualAR) < 0.1) {
				width = originalWidth;
				height = originalHeight;
			} else {
				double scale = targetAR / actualAR;
				if (scale > 0) {
					this.width = getOriginalWidth();
					this.height = (int) (getOriginalHeight() / scale);
				} else {
					this.height = getHeight();
					scale = 1 / scale;
					this.width = (int) (getWidth() / scale);
				}
			}
		}

		/**
		 * These hold the stream's stored size. width and height hold the display size, which stays
		 * 0 until computeWidthHeight runs.
		 */
		private int originalWidth;
		private int originalHeight;

		public void setOriginalWidth(int originalWidth) {
			this.originalWidth = originalWidth;
		}

		public int getOriginalWidth() {
			return originalWidth;
		}

		public void setOriginalHeight(int originalHeight) {
			this.originalHeight = originalHeight;
		}

		public int getOriginalHeight() {
			return originalHeight;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder(super.toString());
			b.append(" Codec: ");
			b.append(getCodec());
			b.append(" Width: ");
			b.append(getWidth());
			b.append(" Height: ");
			b.append(getHeight());
			return b.toString();
		}
	}

	public static class AudioStream extends Stream {
		private static final long serialVersionUID = 1L;

		private String codec;

		public AudioStream() {
			super(StreamType.AUDIO);
		}

		public void setCodec(String codec) {
			this.codec = codec;
		}

		public String getCodec() {
			return codec;
		}

		private int rate;

		public void setRate(int rate) {
			this.rate = rate;
		}

		public int getRate() {
			return rate;
		}
	}

	public static class SubtitleStream extends Stream {
		private static final long serialVersionUID = 1L;

		public SubtitleStream() {
			super(StreamType.SUBTITLE);
		}
	}

	/**
	 * Each stream goes on its own indented line after the duration and bitrate.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[VideoInfo - Duration: ");
		b.append(getDuration());
		b.append(" Bitrate:");
		b.append(getBitrate());
		for (Stream s : getStreams()) {
			b.append("\n     [");
			b.append(s);
			b.append("]");
		}
		b.append(" ]");
		return b.toString();
	}

	/**
	 * Prefers an audio stream whose index matches, and otherwise takes the first audio stream.
	 * With audio at indexes 1 and 2, a request for 5 returns index 1. Returns null when there is
	 * no audio.
	 */
	public AudioStream getAudioStream(int audioStream) {
		for (Stream s : getStreams()) {
			if (s.getStreamType() == StreamType.AUDIO && s.getIndex() == audioStream && s instanceof AudioStream) {
				return (AudioStream) s;
			}
		}
		// fall back to the first audio stream
		for (Stream s : getStreams()) {
			if (s.getStreamType() == StreamType.AUDIO && s instanceof AudioStream) {
				return (AudioStream) s;
			}
		}
		return null;
	}

	/**
	 * Of the subclasses here, only VideoStream uses the VIDEO type, and the cast relies on that.
	 * Only the first video stream is returned.
	 */
	public VideoStream getVideoStream() {
		for (Stream s : getStreams()) {
			if (s.getStreamType() == StreamType.VIDEO) {
				return (VideoStream) s;
			}
		}
		return null;
	}

	public boolean hasVideoStream() {
		for (Stream s : getStreams()) {
			if (s.getStreamType() == StreamType.VIDEO) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A codec name starting with "drmi" on the first video stream marks the file as protected. A
	 * null codec or no video stream gives false.
	 */
	public boolean isProtected() {
		VideoStream vs = getVideoStream();
		if (vs != null) {
			String codec = vs.getCodec();
			if (codec != null && codec.startsWith("drmi")) {
				return true;
			}
		}
		return false;
	}
}
