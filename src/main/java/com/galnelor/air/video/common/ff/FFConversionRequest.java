/*
 * Describes one ffmpeg conversion request: start offset, quality settings, stream indexes,
 * optional audio rate and frame rate, subtitle, audio boost, device type and free-form metadata
 * such as the "h264Passthrough" flag.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.air.video.common.subtitle.loader.SubtitleLoader;

import java.util.Map;

public interface FFConversionRequest extends FFVideoFrameProperties {

        enum DeviceType {
                iPhone, iPad
        }

        float getOffset();

        FFQualitySettings getQualitySettings();

        int getVideoStream();

        int getAudioStream();

        Integer getAudioRate();

        Double getFrameRate();

        SubtitleLoader.SubtitleInfo getSubtitle();

        /**
         * 0 adds no volume option; other values become "-vol" at 255 + 510 × boost.
         */
        float getAudioBoost();

        DeviceType getDeviceType();

        Map<String, String> getMetaData();

}
