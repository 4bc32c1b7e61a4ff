/*
 * Describes a video frame's target size and crop margins, and turns them into ffmpeg-style
 * argument lists. buildArgumentsPre selects streams only for a conversion request in min mode.
 * buildArgumentsPost builds one -vf chain (optional crop, then scale, then copy) plus an -aspect
 * value. Both return an empty list when the properties are null.
 */
package com.galnelor.air.video.common.ff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface FFVideoFrameProperties extends Serializable {
	public int getResolutionWidth();
	public int getResolutionHeight();
	public int getCropLeft();
	public int getCropTop();
	public int getCropRight();
	public int getCropBottom();
	
	class ArgumentBuilder {
		/**
		 * Each chosen stream is mapped as "0:N,0:N". An audio index of -1 means no audio, so "-an"
		 * is emitted instead. For example, video 0 and audio 1 give
		 * ["-map","0:0,0:0","-map","0:1,0:1"].
		 */
		public static List<String> buildArgumentsPre(final FFVideoFrameProperties frameProperties, final boolean min) {
			final List<String> l = new ArrayList<String>();
			if (frameProperties != null) {
				if (frameProperties instanceof FFConversionRequest && min) {
					final FFConversionRequest conversionRequest = (FFConversionRequest) frameProperties;
					l.add("-map");
					l.add("0:" + conversionRequest.getVideoStream() + ",0:" + conversionRequest.getVideoStream());
					if (conversionRequest.getAudioStream() != -1) {
						l.add("-map");
						l.add("0:" + conversionRequest.getAudioStream() + ",0:" + conversionRequest.getAudioStream());
					} else {
						l.add("-an");
					}
				}
			}
			return l;
		}

		public static List<String> buildArgumentsPost(final FFVideoFrameProperties frameProperties, final FFConversionRequest conversionRequest, final FFVideoSnapshot videoInfo) {
			final List<String> l = new ArrayList<String>();
			if (frameProperties != null) {
				boolean pad16 = true;
				int width = frameProperties.getResolutionWidth();
				int height = frameProperties.getResolutionHeight();
				
				// Quality settings, when present, replace the frame's own width and height.
				if (conversionRequest != null) {
					FFQualitySettings qualitySettings = conversionRequest.getQualitySettings();
					if (qualitySettings != null) {
						pad16 = qualitySettings.padResolutionTo16(conversionRequest);
						width = qualitySettings.getWidth(conversionRequest);
						height = qualitySettings.getHeight(conversionRequest);
					}
				}
				
				// Only iPhone requests whose metadata lacks clientVersion are affected. Above 720
				// wide, width becomes 640 and height keeps the ratio: 1280x640 has ratio 2.0, so
				// it becomes 640x320.
				if (conversionRequest != null && conversionRequest.getDeviceType() == FFConversionRequest.DeviceType.iPhone && conversionRequest.getMetaData() != null && conversionRequest.getMetaData().get("clientVersion") == null) {
					if(width > 720) {
						final float aspectRatio = (float) width / height;
						width = 640;
						height = (int) ((float) width / aspectRatio);
					}
				}
				
				final StringBuilder cropCmd = new StringBuilder();
				int origWidth = width;
				int origHeight = height;
				// Cropping is measured against the snapshot's original size, so videoInfo is
				// expected to contain a video stream. With original width 1920 and left and right
				// margins of 10 each, the crop width is 1900.
				if (videoInfo != null) {
					final FFVideoSnapshot.VideoStream vStream = videoInfo.getVideoStream();
					origWidth = vStream.getOriginalWidth();
					origHeight = vStream.getOriginalHeight();
					
					int cropWidth = origWidth - frameProperties.getCropRight() - frameProperties.getCropLeft();
					int cropHeight = origHeight - frameProperties.getCropBottom() - frameProperties.getCropTop();
					cropCmd.append("crop=");
					cropCmd.append(cropWidth);
					cropCmd.append(":");
					cropCmd.append(cropHeight);
					cropCmd.append(":");
					cropCmd.append(frameProperties.getCropLeft());
					cropCmd.append(":");
					cropCmd.append(frameProperties.getCropTop());
				}
				// The separator is added only after a crop, so without a snapshot the chain starts
				// directly with scale.
				if (cropCmd.length() > 0) {
					cropCmd.append(", ");
				}
				cropCmd.append("scale=" + width + ":" + height);

				if (cropCmd.length() > 0) {
					cropCmd.append(",");
				}
				// frame-exact copy filter
				cropCmd.append("copy");

				// A full result looks like "crop=1900:1080:10:0, scale=1280:720,copy".
				l.add("-vf");
				l.add(cropCmd.toString());
				// The aspect uses the final scaled size, after the quality and iPhone adjustments.
				l.add("-aspect");
				l.add(width + ":" + height);
			}
			return l;
		}
		
	}
}
