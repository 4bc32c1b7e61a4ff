/*
 * Maps one quality value to encoder settings: audio bitrate tiers, a CRF derived from the quality,
 * and the frame rate from the request or 23.976 by default. Width and height come straight from
 * the request. Audio is always stereo, padding to 16 is always on, and output is never audio-only.
 */
package com.galnelor.air.video.common.ff;

import java.util.List;

public class SimpleQualitySettings implements FFQualitySettings {
    final float quality;

    public SimpleQualitySettings(float quality) {
        this.quality = quality;
    }

    /**
     * Tiers by quality: below 0.3 gives 64, below 0.5 gives 96, below 0.6 gives 128, below 0.81
     * gives 160, otherwise 192. For example, 0.55 gives 128.
     */
    public int getAudioRate(FFConversionRequest request) {
        if (quality < 0.3) {
            return 64;
        } else if (quality < 0.5) {
            return 96;
        } else if (quality < 0.6) {
            return 128;
        } else if (quality < 0.81) {
            return 160;
        } else {
            return 192;
        }
    }

    public int getHeight(FFConversionRequest request) {
        return request.getResolutionHeight();
    }

    /**
     * Scales q by 1.1 and inverts it over 17..30. q=0.5 gives 1-0.55=0.45, and 17+13*0.45=22.85
     * rounds to 23. q=0 gives 30. q=1 gives 17-1.3=15.7, which rounds to 16, so qualities above
     * about 0.91 go below 17.
     */
    private static int getCRF(float q) {
        float best = 17;
        float worst = 30;
        q *= 1.1;
        q = 1 - q;
        return Math.round(best + (worst - best) * q);
    }

    public double getFrameRate(FFConversionRequest request) {
        if (request.getFrameRate() != null) {
            return request.getFrameRate();
        }
        return 23.976;
    }

    public List<String> getVideoQualityArguments(FFConversionRequest request) {
        int crf = getCRF(quality);
        // qmin equals the CRF, so the quantizer floor tracks the quality level.
        int qmin = crf;
        // The frame-rate arguments are appended after -crf and -qmin.
        List<String> fps = FFArgumentUtil.buildArguments("-r", getFrameRate(request));
        return FFArgumentUtil.buildArguments(
                "-crf", String.valueOf(crf),
                "-qmin", String.valueOf(qmin),
                fps
        );
    }

    public int getWidth(FFConversionRequest request) {
        return request.getResolutionWidth();
    }

    public boolean padResolutionTo16(FFConversionRequest request) {
        return true;
    }

    public int getAudioChannels(FFConversionRequest request) {
        return 2;
    }

    public boolean isAudioOnly(FFConversionRequest request) {
        return false;
    }
}
