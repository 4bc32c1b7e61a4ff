/*
 * Adds the playback init response type to the given serialization class registry.
 */
package com.galnelor.air.video.v0200.playback;

import com.galnelor.air.connect.serialization.ClassRegistry;

/**
 * Serialization class registry.
 */
public class ModelClassRegistry {
    public void register(ClassRegistry registry) {
        registry.registerClass(PlaybackInitResponse.class);
    }
}
