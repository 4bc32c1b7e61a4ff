/*
 * Registers the playback init response type with the given class registry; registering it is the
 * class's only work.
 */
package com.galnelor.air.video.v0221.playback;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

	public void register(ClassRegistry registry) {

		registry.registerClass(PlaybackInitResponse.class);

	}

}
