/*
 * Holds the probed properties of one media file (duration, bitrate, file size, a thumbnail image,
 * subtitle entries and an ordered list of streams) in a form the serialization layer writes out
 * from its annotated fields. Streams share a base type whose kind is fixed when it is built, and
 * the video, audio and subtitle subclasses add their own fields. Callers fill the object through
 * setters and by adding to the list that getStreams returns. The index lookup and the video-stream
 * check both walk that same list.
 */
package com.galnelor.air.video.v0240.info;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.v0240.conversion.SubtitleInfo;
import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.video.MediaInfo", version = 240)
public class MediaInfo {

    /**
     * Boxed, so an unset duration stays null instead of reading as zero, and toString then prints
     * null.
     */
    @Serialized
    private Float duration;

    @Serialized
    private Integer bitrate;

    /**
     * Final and created here, so it is never null; getStreams hands out this live list itself, and
     * adding to that result is how streams get in.
     */
    @Serialized
    private final List<Stream> streams = new ArrayList<Stream>();

    @Serialized
	private Long fileSize;

    /**
     * Held by reference: the setter stores and the getter returns the same array, so changes made
     * through either one are seen here.
     */
    @Serialized
	private byte[] videoThumbnail;
    
    /**
     * Unlike streams, this list starts null and changes only through setSubtitles.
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

	public static enum StreamType {
        VIDEO, AUDIO, SUBTITLE
    }

    /**
     * Base for every stream kind; the kind cannot change after construction, and index reads 0
     * until it is set.
     */
    public static abstract class Stream {

        @Serialized
        private final StreamType streamType;

        @Serialized
        private String language;

        @Serialized
        private int index;

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }

        /**
         * Each subclass passes its own fixed constant here, so the kind always matches the
         * subclass.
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
         * Uses the runtime class name, giving for example "VideoStream Index: 0 Language: eng";
         * subclasses start from this text.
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

        /**
         * Appends to the base text, e.g. "... Codec: h264 Width: 1280 Height: 720".
         */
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
     * Has no toString of its own, so printing it shows only the class name, index and language.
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

    /**
     * Adds nothing to the base fields.
     */
    @Serializable(name = "air.video.MediaInfo.SubtitleStream")
    public static class SubtitleStream extends Stream {
        public SubtitleStream() {
            super(StreamType.SUBTITLE);
        }
    }
    
    /**
     * Writes one header with duration and bitrate, then one indented, bracketed line per stream in
     * list order; file size, thumbnail and subtitles are not included.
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
     * An empty stream list returns false.
     */
    public boolean hasVideoStream() {
        for (Stream s : getStreams()) {
            if (s.getStreamType() == StreamType.VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches each stream's own index field, not its position in the list. When two streams share
     * an index the first wins, and null comes back when none match; the -1 audio entry the parser
     * appends can be found this way as well.
     */
    public Stream getStream(int index) {
        for (Stream s : getStreams()) {
            if (s.getIndex() == index) {
                return s;
            }
        }
        return null;
    }

	public List<SubtitleInfo> getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(List<SubtitleInfo> subtitles) {
		this.subtitles = subtitles;
	}
    
}
