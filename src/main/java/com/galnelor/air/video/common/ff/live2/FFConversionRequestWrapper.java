/*
 * Implements FFConversionRequest by forwarding every getter unchanged to a wrapped request, so a
 * subclass can override only the values it needs to replace. Both encoder process classes extend
 * it to swap in the start offset and the quality settings while keeping the source's streams,
 * crop, resolution, subtitle and metadata.
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.util.Map;

public class FFConversionRequestWrapper implements FFConversionRequest {
    private static final long serialVersionUID = 1L;
    
    private final FFConversionRequest wrapped;

    /**
     * Keeps a reference rather than a copy, so each getter reads the wrapped object at call time;
     * a null here makes every getter throw NullPointerException.
     */
    public FFConversionRequestWrapper(FFConversionRequest wrapped) {
        this.wrapped = wrapped;
    }

    public Integer getAudioRate() {
        return wrapped.getAudioRate();
    }

    public int getAudioStream() {
        return wrapped.getAudioStream();
    }

    public Double getFrameRate() {
        return wrapped.getFrameRate();
    }

    public float getOffset() {
        return wrapped.getOffset();
    }

    public FFQualitySettings getQualitySettings() {
        return wrapped.getQualitySettings();
    }

    public int getVideoStream() {
        return wrapped.getVideoStream();
    }

    public int getCropBottom() {
        return wrapped.getCropBottom();
    }

    public int getCropLeft() {
        return wrapped.getCropLeft();
    }

    public int getCropRight() {
        return wrapped.getCropRight();
    }

    public int getCropTop() {
        return wrapped.getCropTop();
    }

    public int getResolutionHeight() {
        return wrapped.getResolutionHeight();
    }

    public int getResolutionWidth() {
        return wrapped.getResolutionWidth();
    }

    public SubtitleLoader.SubtitleInfo getSubtitle() {
        return wrapped.getSubtitle();
    }

    public float getAudioBoost() {
        return wrapped.getAudioBoost();
    }

    public FFConversionRequest.DeviceType getDeviceType() {
        return wrapped.getDeviceType();
    }

    public Map<String, String> getMetaData() {
        return wrapped.getMetaData();
    }
}
