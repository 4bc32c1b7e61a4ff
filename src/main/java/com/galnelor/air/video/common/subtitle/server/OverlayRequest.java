/*
 * Immutable request read from a client socket: conversion id (null when sent with no bytes), the
 * frame width and height the overlay is placed on, and playback time in milliseconds.
 */
package com.galnelor.air.video.common.subtitle.server;

/**
 * Request sent by a client to the subtitle server.
 */
public class OverlayRequest {
	private final String conversionId;
	private final int width;
	private final int height;
	private final int timestamp;

	public OverlayRequest(String conversionId, int width, int height, int timestamp) {
		this.conversionId = conversionId;
		this.width = width;
		this.height = height;
		this.timestamp = timestamp;
	}

	public String getConversionId() {
		return conversionId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
