/*
 * Mutable conversion settings handed to the FF conversion interface. Callers set quality, stream
 * indices, audio rate and frame rate, and getQualitySettings wraps the current quality. The
 * remaining answers are fixed: no subtitle, zero audio boost and offset, the iPhone device type
 * and an empty metadata map.
 */
package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.ff.SimpleQualitySettings;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.util.Collections;
import java.util.Map;

public class ConversionRequest extends VideoFrameProperties implements FFConversionRequest {

    private static final long serialVersionUID = 1L;

    private float quality;
    private int videoStream;
    private int audioStream;

    /**
     * These are boxed types, so they stay null until set and getAudioRate and getFrameRate can
     * return null; callers must check before unboxing.
     */
    private Integer audioRate;
    private Double frameRate;

    public float getQuality() {
        return quality;
    }

    public void setQuality(float conversionQuality) {
        this.quality = conversionQuality;
    }

    /**
     * A new wrapper is built on each call from the float value, so a later setQuality does not
     * change settings objects already handed out.
     */
    public FFQualitySettings getQualitySettings() {
        return new SimpleQualitySettings(getQuality());
    }

    public void setVideoStream(int videoStream) {
        this.videoStream = videoStream;
    }

    public int getVideoStream() {
        return videoStream;
    }

    public int getAudioStream() {
        return audioStream;
    }

    public void setAudioStream(int audioStream) {
        this.audioStream = audioStream;
    }

    public Integer getAudioRate() {
        return audioRate;
    };

    public void setAudioRate(Integer audioRate) {
        this.audioRate = audioRate;
    };

    public void setFrameRate(Double frameRate) {
        this.frameRate = frameRate;
    }

    public Double getFrameRate() {
        return frameRate;
    }

    public SubtitleLoader.SubtitleInfo getSubtitle() {
        return null;
    }

    public float getAudioBoost() {
        return 0;
    }

    public float getOffset() {
        return 0;
    }

    public DeviceType getDeviceType() {
        return DeviceType.iPhone;
    }

    @Override
    public Map<String, String> getMetaData() {
        return Collections.emptyMap();
    }
}
