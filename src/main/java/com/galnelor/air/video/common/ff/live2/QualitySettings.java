/*
 * Defines a fixed ladder of encoder presets for live conversion and derives the encoder values for
 * each request from a preset. A static block fills the preset list once; each entry's bandwidth is
 * its name times 1000, and the audio-only "64a" entry uses 64 * 1000. The same block also builds a
 * remote ordering from that list. A lookup by name yields a preset. Its getters turn a conversion
 * request into a frame rate, video bitrate arguments and an output size, while several getters
 * ignore the request and return a fixed field.
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QualitySettings implements FFQualitySettings {
    
    
    private final String name;
    private final int bitrateTolerance;
    private final int videoBitrate;
    private final Integer framerate;
    private final float resolutionScale;
    private final int audioBitrate;
    private final int audioChannels;
    private final int bandwidth;
    private final int qmax;
    private final int qmin;
    private final boolean audioOnly;

    public QualitySettings(String name, int bitrateTolerance, int videoBitrate,
            int qmax, int qmin,
            Integer framerate, float resolutionScale,
            int audioBitrate, int audioChannels, int bandwidth, boolean audioOnly) {
        Check.argumentNotEmpty(name, "name");
        this.name = name;
        this.bitrateTolerance = bitrateTolerance;
        this.videoBitrate = videoBitrate;
        this.framerate = framerate;
        this.resolutionScale = resolutionScale;
        this.audioBitrate = audioBitrate;
        this.audioChannels = audioChannels;
        this.bandwidth = bandwidth;
        this.qmax = qmax;
        this.qmin = qmin;
        this.audioOnly = audioOnly;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    private static final List<QualitySettings> settings = new ArrayList<QualitySettings>();
    private static final List<QualitySettings> remoteSettings;
    
    static {
        // Arguments in order: name, bitrate tolerance, video bitrate, qmax, qmin, fixed frame rate
        // (null keeps the source rate), resolution scale, audio bitrate, audio channels, bandwidth
        // and audio-only. A scale of 0 gives the minimal output size and a scale of 1 gives the
        // source size.
        settings.add(new QualitySettings("5120", 4500, 4250, 48, 2, null, 1, 256, 2, 5120 * 1000, false));
        settings.add(new QualitySettings("2560", 2250, 2125, 48, 2, null, 1, 256, 2, 2560 * 1000, false));
        settings.add(new QualitySettings("2048", 1800, 1700, 48, 2, null, 1, 192, 2, 2048 * 1000, false));
        settings.add(new QualitySettings("1536", 1300, 1200, 48, 2, null, 1, 192, 2, 1536 * 1000, false));
        settings.add(new QualitySettings("1280", 1020, 930, 48, 2, null, 1, 160, 2, 1280 * 1000, false));
        settings.add(new QualitySettings("1024", 780, 680, 48, 2, null, 1, 128, 2, 1024 * 1000, false));
        settings.add(new QualitySettings("768", 520, 470, 48, 2, null, (float) 0.8, 96, 2, 768 * 1000, false));
        settings.add(new QualitySettings("512", 300, 270, 48, 2, null, (float) 0.6, 64, 2, 512 * 1000, false));
        settings.add(new QualitySettings("256", 120, 100, 48, 2, 15, 0, 48, 2, 256 * 1000, false));
        settings.add(new QualitySettings("384", 220, 200, 48, 2, null, (float) 0.4, 48, 2, 384 * 1000, false));
        settings.add(new QualitySettings("128", 35, 25, 48, 2, 10, 0, 32, 2, 128 * 1000, false));
        settings.add(new QualitySettings("64a", 0, 0, 0, 0, 0, 0, 32, 2, 64 * 1000, true));  // audio-only (no video track)
        // Reversing the list puts "64a" first; moving it to the end gives 128, 384, 256, 512, 768,
        // 1024, 1280, 1536, 2048, 2560, 5120, 64a.
        remoteSettings = new ArrayList<QualitySettings>(settings);
        Collections.reverse(remoteSettings);
        QualitySettings audioOnlySettings = remoteSettings.remove(0);
        // move audio-only setting to the end
        remoteSettings.add(audioOnlySettings);
    }

    /**
     * Both accessors return read-only views over the static lists, so callers cannot reorder or
     * extend the ladder.
     */
    public static List<QualitySettings> getSettings() {
        return Collections.unmodifiableList(settings);
    }

    public static List<QualitySettings> getRemoteSettings() {
        return Collections.unmodifiableList(remoteSettings);
    }

    /**
     * Linear scan with no early exit, so with duplicate names the last match would win; an unknown
     * or null name returns null.
     */
    public static FFQualitySettings settingsForName(String name) {
        FFQualitySettings res = null;
        for (QualitySettings s : settings) {
            if (s.getName().equals(name)) res = s;
        }
        return res;
    }
    
    public int getAudioChannels(FFConversionRequest request) {
        return audioChannels;
    }

    /**
     * Returns the preset's audio bitrate field, for example 256 for "5120", and does not use the
     * request.
     */
    public int getAudioRate(FFConversionRequest request) {
        return audioBitrate;
    }

    private boolean needsToLimitFramerate(FFConversionRequest request) {
        return false;
    }
    
    /**
     * Order of precedence: the preset's fixed rate, then the request's own rate, then 23.976. For
     * example, "256" always gives 15, while "1024" passes a 29.97 source through unchanged.
     */
    public double getFrameRate(FFConversionRequest request) {

        if (framerate == null && needsToLimitFramerate(request)) {
            return 25;
        } else if (framerate != null) {
            return framerate;
        } else if (request.getFrameRate() != null) {
            return request.getFrameRate();
        } else {
            return 23.976;
        }
    
    }

    public List<String> getVideoQualityArguments(FFConversionRequest request) {
        // For "1024" this gives -bufsize 1024k -b 680k -bt 780k -qmax 48 -qmin 2, followed by the
        // -r arguments.
        List<String> rateArguments = FFArgumentUtil.buildArguments("-r", getFrameRate(request));
        return FFArgumentUtil.buildArguments(
                "-bufsize", "1024k", "-b", videoBitrate + "k", "-bt", bitrateTolerance + "k",
                "-qmax", qmax, "-qmin", qmin, rateArguments);
    }

    static double IPHONE_ASPECT_RATIO = 480.0/320;
    static double IPAD_ASPECT_RATIO = 1.3343749999999999;
    static double MINIMAL_WIDTH = 300;
    static double MINIMAL_HEIGHT = 200;
    
    private double getDeviceAspectRatio(FFConversionRequest request) {
        if (request.getDeviceType() == FFConversionRequest.DeviceType.iPad) {
            return IPAD_ASPECT_RATIO;
        } else {
            return IPHONE_ASPECT_RATIO;
        }
    }
    
    private double getAspectRatio(FFConversionRequest request) {
        return (double)request.getResolutionWidth() / (double)request.getResolutionHeight();
    }
    
    /**
     * A source at least as wide as the device ratio counts as wide; the iPhone ratio is 480/320 =
     * 1.5.
     */
    private boolean isWide(FFConversionRequest request) {
        if (getAspectRatio(request) >= getDeviceAspectRatio(request)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The minimal size keeps the source aspect: a wide source pins the width at 300 and derives
     * the height, and any other source pins the height at 200 and derives the width. A 1920x1080
     * source on iPhone is wide (1.78 >= 1.5), so the minimum is 300 by round(168.75) = 169.
     */
    private int getMinimalWidth(FFConversionRequest request) {
        if (isWide(request)) {
            return (int) Math.round(MINIMAL_WIDTH);
        } else {
            return (int) Math.round(MINIMAL_HEIGHT * getAspectRatio(request));
        }
    }

    private int getMinimalHeight(FFConversionRequest request) {
        if (isWide(request)) {
            return (int) Math.round(MINIMAL_WIDTH / getAspectRatio(request));
        } else {
            return (int) Math.round(MINIMAL_HEIGHT);
        }
    }

    
    public boolean padResolutionTo16(FFConversionRequest request) {
        return false;
    }
    
    /**
     * Interpolates between the minimal width and the source width by resolutionScale, then bumps
     * an odd result up by one. For 1920x1080 at scale 0.8 this is 300 + round(1620 * 0.8) = 1596.
     * A source narrower than the minimum keeps its own width.
     */
    public int getWidth(FFConversionRequest request) {
        int delta = request.getResolutionWidth() - getMinimalWidth(request);
        int width;
        if (delta < 0) {
            width = request.getResolutionWidth() ;
        } else {
            width = getMinimalWidth(request) + (int)Math.round((double) delta * resolutionScale);
        }
        if (width % 2 == 1) {
            width++;
        }
        return width;
    }

    /**
     * Same scheme as getWidth. For 1920x1080 at 0.8 this is 169 + round(911 * 0.8) = 898. At scale
     * 0 the minimum of 169 becomes 170 after the odd-to-even step.
     */
    public int getHeight(FFConversionRequest request) {
        int delta = request.getResolutionHeight() - getMinimalHeight(request);
        int height;
        if (delta < 0) {
            height = request.getResolutionHeight();
        } else {
            height = getMinimalHeight(request) + (int) Math.round((double) delta * resolutionScale);
        }
        if (height % 2 == 1) {
            height++;
        }
        return height;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Only "64a" sets this flag, and that preset has zero video bitrate, tolerance and scale.
     */
    public boolean isAudioOnly(FFConversionRequest request) {
        return audioOnly;
    }
}
