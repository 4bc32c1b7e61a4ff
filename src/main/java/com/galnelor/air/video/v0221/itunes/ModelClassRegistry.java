/*
 * Registers ITunesPlaylist with the serialization class registry.
 */
package com.galnelor.air.video.v0221.itunes;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

	public void register(ClassRegistry registry) {
		registry.registerClass(ITunesPlaylist.class);		
	}
}
