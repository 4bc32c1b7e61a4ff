/*
 * Registers the ITunesPlaylist type with a serialization class registry.
 */
package com.galnelor.air.video.v0240.itunes;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {
	public void register(ClassRegistry registry) {
		registry.registerClass(ITunesPlaylist.class);
	}
}
