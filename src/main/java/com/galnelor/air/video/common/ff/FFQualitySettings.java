/*
 * Per-request answers for output size, padding, audio bitrate in kbit/s, channels, video quality
 * arguments, audio-only choice and frame rate.
 */
package com.galnelor.air.video.common.ff;

import java.util.List;

public interface FFQualitySettings {

    int getWidth(FFConversionRequest request);
    int getHeight(FFConversionRequest request);

    boolean padResolutionTo16(FFConversionRequest request);

    int getAudioRate(FFConversionRequest request);

    int getAudioChannels(FFConversionRequest request);

    List<String> getVideoQualityArguments(FFConversionRequest request);

    boolean isAudioOnly(FFConversionRequest request);

    double getFrameRate(FFConversionRequest request);
}
