package com.galnelor.air.video.common.subtitle.server;

/**
 * One bitmap to draw over the video frame at left/top. The data holds width * height pixels of
 * 4 bytes each (ABGR).
 */
public class Overlay {
	private int left;
	private int top;
	private int width;
	private int height;
	private byte[] data;

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * The receiver reads exactly width * height * 4 bytes, so any other length would break the
	 * stream.
	 */
	public void checkDataSize() {
		if (data == null || data.length != width * height * 4) {
			throw new IllegalStateException("Overlay data size " + (data == null ? 0 : data.length) + " does not match " + width + "x" + height);
		}
	}
}
