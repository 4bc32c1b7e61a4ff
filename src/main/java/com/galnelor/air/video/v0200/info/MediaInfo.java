/*
 * Holds the media description sent to clients: duration, bitrate, file size and a thumbnail image,
 * plus an ordered list of typed streams. MediaInfoParser fills it from an FFVideoSnapshot by
 * appending video, audio and subtitle streams to the list from getStreams, which callers change in
 * place because there is no setter. Streams are found by their index field rather than their list
 * position. The abstract Stream base fixes its StreamType in the constructor, so each subclass
 * reports exactly one type.
 */
package com.galnelor.air.video.v0200.info;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.List;

@Serializable(name="air.video.MediaInfo", version=200)
public class MediaInfo {
        
    /**
     * Final and handed out live by getStreams, so it starts empty, is never null, and is filled by
     * adding to it.
     */
    @Serialized
    private final List<Stream> streams = new ArrayList<Stream>();

    /**
     * Wrapper types let duration, bitrate and file size stay null when the source gives no value.
     */
    @Serialized
    private Float duration;

    @Serialized
    private Integer bitrate;
    
    @Serialized
    private Long fileSize;
    
    /**
     * Stored and returned as the same array reference; neither the setter nor the getter copies
     * it.
     */
    @Serialized
    private byte[] videoThumbnail;
    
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
     * Linear scan that compares each stream's index field, not its position in the list, and
     * returns the first match or null. For a MediaInfoParser result, getStream(-1) returns the
     * "Disable Audio" pseudo stream.
     */
    public Stream getStream(int streamNumber) {
        for (Stream s : getStreams()) {
            if (s.getIndex() == streamNumber) {
                return s;
            }
        }
        return null;
    }

    public static enum StreamType {
        VIDEO, AUDIO, SUBTITLE
    }
    
    /**
     * Base for the three concrete stream kinds. The index field defaults to 0 until setIndex is
     * called, so two streams with no index set share 0 and getStream(0) returns whichever comes
     * first in the list.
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
        
        public Stream(StreamType streamType) {
            // Rejects a null type here, so getStreamType on a constructed stream always has a
            // value to return.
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
         * Uses the runtime class name, so an audio stream prints as "AudioStream Index: 1
         * Language: eng". Audio and subtitle streams use this form unchanged.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(getClass().getSimpleName());
            b.append(" Index: ").append(getIndex());
            b.append(" Language: ").append(getLanguage());
            return b.toString();
        }
        
    }

    @Serializable(name="air.video.MediaInfo.VideoStream")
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
            // Adds to the base text, giving for example "VideoStream Index: 0 Language: null
            // Codec: h264 Width: 1280 Height: 720".
            StringBuilder b = new StringBuilder(super.toString());
            b.append(" Codec: ").append(getCodec());
            b.append(" Width: ").append(getWidth());
            b.append(" Height: ").append(getHeight());
            return b.toString();
        }
        
    }
    
    @Serializable(name="air.video.MediaInfo.AudioStream")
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
     * Adds no fields: a subtitle stream carries only the type, language and index from Stream.
     */
    @Serializable(name="air.video.MediaInfo.SubtitleStream")
    public static class SubtitleStream extends Stream {

        public SubtitleStream() {
            super(StreamType.SUBTITLE);
        }
        
    }
    
    /**
     * Prints each stream on its own indented line in brackets, with the closing " ]" after the
     * last stream. With no streams, the whole summary stays on one line.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[VideoInfo");
        b.append(" - Duration: ").append(getDuration());
        b.append(" Bitrate:").append(getBitrate());
        for (Stream s : getStreams()) {
            b.append("\n     [").append(s).append("]");
        }
        b.append(" ]");
        return b.toString();
    }
    
    /**
     * True as soon as one stream has type VIDEO; an empty stream list gives false.
     */
    public boolean hasVideoStream() {
        for (Stream s : getStreams()) {
            if (s.getStreamType() == StreamType.VIDEO) {
                return true;
            }
        }
        return false;
    }

}
