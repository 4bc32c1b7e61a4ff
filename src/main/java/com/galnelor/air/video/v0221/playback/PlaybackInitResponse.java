/*
 * Value object returned when playback starts. Its three getters are marked for serialization under
 * a versioned wire name.
 */
package com.galnelor.air.video.v0221.playback;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.video.PlaybackInitResponse", version = 221)
public class PlaybackInitResponse {

	/**
	 * Identifier that the client later passes back to close the playback.
	 */
	String playbackId;

	/**
	 * Absolute URL the client fetches the media from.
	 */
	String contentURL;

	/**
	 * Set only when copied over from the older live service; the plain and live paths shown here
	 * leave it false.
	 */
	boolean performanceWarning;

	@Serialized
	public String getPlaybackId() {
		return playbackId;
	}

	public void setPlaybackId(String playbackId) {
		this.playbackId = playbackId;
	}

	@Serialized
	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	@Serialized
	public boolean isPerformanceWarning() {
		return performanceWarning;
	}

	public void setPerformanceWarning(boolean performanceWarning) {
		this.performanceWarning = performanceWarning;
	}
}
