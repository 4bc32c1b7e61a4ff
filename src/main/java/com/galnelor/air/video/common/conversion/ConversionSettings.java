package com.galnelor.air.video.common.conversion;

/**
 * Paths of the external converter programs and the largest picture a conversion may produce.
 */
public class ConversionSettings {

	private String ffmpegPath;

	private String muxerPath;

	private String faacPath;

	/**
	 * Nothing sets these by default, and a zero would scale every picture to nothing, so they
	 * start at the phone's screen size.
	 */
	private int maxWidth = 480;

	private int maxHeight = 320;

	public String getFFMpegPath() {
		return ffmpegPath;
	}

	public void setFFMpegPath(String path) {
		this.ffmpegPath = path;
	}

	public void setMuxerPath(String path) {
		this.muxerPath = path;
	}

	public void setFaacPath(String path) {
		this.faacPath = path;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
