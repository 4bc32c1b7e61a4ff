package com.galnelor.air.video.v0221.conversion;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

	/**
	 * Registers the request read by livePlaybackService. SubtitleInfo is registered by the model
	 * registry, beside MediaInfo, which sends it.
	 */
	public void register(ClassRegistry registry) {
		registry.registerClass(ConversionRequest.class);
	}

}
