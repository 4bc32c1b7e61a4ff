/*
 * Carries the result of starting a playback to the client: a playback id, the URL serving the
 * content, and a performance warning flag. Only the three getters are marked @Serialized, while
 * the setters fill the fields before the object is returned.
 */
package com.galnelor.air.video.v0240.playback;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.video.PlaybackInitResponse", version = 240)
public class PlaybackInitResponse {

	String playbackId;
	String contentURL;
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
