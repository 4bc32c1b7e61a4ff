package com.galnelor.air.video.v0100.model;

import com.galnelor.air.video.common.ff.FFVideoFrameProperties;

/**
 * Output size of a conversion. Nothing here crops, so the crop edges stay 0.
 */
public class VideoFrameProperties implements FFVideoFrameProperties {

    private static final long serialVersionUID = 1L;

    private int resolutionWidth;
    private int resolutionHeight;
    private int cropLeft;
    private int cropTop;
    private int cropRight;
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

    public int getCropTop() {
        return cropTop;
    }

    public int getCropRight() {
        return cropRight;
    }

    public int getCropBottom() {
        return cropBottom;
    }

}
