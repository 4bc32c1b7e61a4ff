package com.galnelor.air.video.v0200.snapshot;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.air.video.common.ff.FFVideoFrameProperties;

/**
 * Size of the output frame and the edges to crop from the source, in pixels. Sent by the client;
 * ConversionRequest extends it.
 */
@Serializable(name = "air.video.VideoFrameProperties", deserializeVersions = 200)
public class VideoFrameProperties implements FFVideoFrameProperties {

    private static final long serialVersionUID = 1L;

    @Serialized
    private int resolutionWidth;
    @Serialized
    private int resolutionHeight;
    @Serialized
    private int cropLeft;
    @Serialized
    private int cropTop;
    @Serialized
    private int cropRight;
    @Serialized
    private int cropBottom;

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public int getCropTop() {
        return cropTop;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public int getCropRight() {
        return cropRight;
    }

    public void setCropRight(int cropRight) {
        this.cropRight = cropRight;
    }

    public int getCropBottom() {
        return cropBottom;
    }

    public void setCropBottom(int cropBottom) {
        this.cropBottom = cropBottom;
    }

}
