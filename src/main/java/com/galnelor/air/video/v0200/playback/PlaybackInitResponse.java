package com.galnelor.air.video.v0200.playback;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

/**
 * Response for playback init call.
 */
@Serializable(name="air.video.PlaybackInitResponse", version = 200)
public class PlaybackInitResponse {

	/**
	 * unique id for this playback
	 */
	String playbackId;

	/**
	 * URL of the playback
	 */
	String contentURL;

	/**
	 * Set to true if the file stream was not ready to be played in a short, timeout-limited amount of time.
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

    /**
     * Only LivePlaybackService sets this; plain file playback leaves it false.
     */
    @Serialized
    public boolean isPerformanceWarning() {
        return performanceWarning;
    }

    public void setPerformanceWarning(boolean performanceWarning) {
        this.performanceWarning = performanceWarning;
    }
}
