/*
 * Adds PlaybackInitResponse to the given serialization class registry, the only class registered
 * here.
 */
package com.galnelor.air.video.v0240.playback;

import com.galnelor.air.connect.serialization.ClassRegistry;

@SuppressWarnings("unused")
public class ModelClassRegistry {

	public void register(ClassRegistry registry) {
		registry.registerClass(PlaybackInitResponse.class);
	}

}
