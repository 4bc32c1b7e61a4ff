/*
 * Holds the metadata reported for one media file (duration, bitrate, size, thumbnail bytes,
 * subtitles and a list of typed streams), annotated for the serialization layer. Each stream is a
 * subclass of the abstract Stream, whose constructor fixes the StreamType. Callers fill the live
 * list returned by getStreams, then look streams up by index with getStream or test for a video
 * track with hasVideoStream. toString nests each stream's own toString inside the overall dump.
 */
package com.galnelor.air.video.v0221.info;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.v0221.conversion.SubtitleInfo;
import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.MediaInfo", version = 221)
public class MediaInfo {

	public enum StreamType {
		VIDEO, AUDIO, SUBTITLE;
	}

	@Serialized
	private Float duration;

	@Serialized
	private Integer bitrate;

	@Serialized
	private final List<Stream> streams = new ArrayList<Stream>();

	@Serialized
	private Long fileSize;
	
	/**
	 * Holds whatever array setVideoThumbnail receives; it is neither checked nor copied here.
	 */
	@Serialized
	private byte[] videoThumbnail;	

	/**
	 * Stays null until setSubtitles is called.
	 */
	@Serialized
	private List<SubtitleInfo> subtitles;

	public void setDuration(Float duration) {
		this.duration = duration;
	}

	public Float getDuration() {
		return duration;
	}

	public void setBitrate(Integer bitrate) {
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
	
	public void setVideoThumbnail(byte[] thumbnail) {
		this.videoThumbnail = thumbnail;
	}	
	
	public byte[] getVideoThumbnail() {
		return videoThumbnail;
	}
	
	/**
	 * Scans the streams in insertion order and returns the first one whose index matches, so if
	 * two streams share an index the earlier one wins; returns null when nothing matches or the
	 * list is empty.
	 */
	public Stream getStream(int index) {
		for (Stream s : getStreams()) {
			if (s.getIndex() == index)
				return s;
		}		
		return null;
	}
	

	public static abstract class Stream {

		@Serialized
		private final StreamType streamType;

		@Serialized
		private String language;

		/**
		 * A plain int, so it reads 0 until setIndex is called.
		 */
		@Serialized
		private int index;

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getLanguage() {
			return language;
		}

		/**
		 * A null type goes to Check.argumentNotNull; because the field is final, each subclass
		 * fixes its type here once.
		 */
		public Stream(StreamType streamType) {
			Check.argumentNotNull(streamType, "streamType");
			this.streamType = streamType;
		}

		public StreamType getStreamType() {
			return streamType;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
		
		/**
		 * Uses the runtime class name, so a video stream with index 0 and no language prints
		 * "VideoStream Index: 0 Language: null".
		 */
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

	@Serializable(name = "air.video.MediaInfo.VideoStream")
	public static class VideoStream extends Stream {

		@Serialized
		private String codec;

		@Serialized
		private int width;
		
		@Serialized
		private int height;
		
		
		public VideoStream() {
			super(StreamType.VIDEO);
		}

		public void setCodec(String codec) {
			this.codec = codec;
		}

		public String getCodec() {
			return codec;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getWidth() {
			return width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		
		public int getHeight() {
			return height;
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

	/**
	 * AudioStream does not override toString, so its codec and rate never appear in the dump; only
	 * the Stream fields do.
	 */
	@Serializable(name = "air.video.MediaInfo.AudioStream")
	public static class AudioStream extends Stream {

		@Serialized
		private String codec;

		private int rate;
		

		public AudioStream() {
			super(StreamType.AUDIO);
		}

		public void setCodec(String codec) {
			this.codec = codec;
		}

		public String getCodec() {
			return codec;
		}

		public void setRate(int rate) {
			this.rate = rate;
		}

		public int getRate() {
			return rate;
		}
	}

	@Serializable(name = "air.video.MediaInfo.SubtitleStream")
	public static class SubtitleStream extends Stream {
		public SubtitleStream() {
			super(StreamType.SUBTITLE);
		}
	}

	/**
	 * Example: duration 12.5 and bitrate 800 with one stream give "[VideoInfo - Duration: 12.5
	 * Bitrate:800" followed by a new line, an indented "[VideoStream ...]", and then " ]".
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
	 * Returns true as soon as any stream has type VIDEO; an empty list gives false.
	 */
	public boolean hasVideoStream() {
		for (Stream s : getStreams()) {			
			if (s.getStreamType() == StreamType.VIDEO)
				return true;			
		}
		return false;
	}

	public List<SubtitleInfo> getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(List<SubtitleInfo> subtitles) {
		this.subtitles = subtitles;
	}
}
