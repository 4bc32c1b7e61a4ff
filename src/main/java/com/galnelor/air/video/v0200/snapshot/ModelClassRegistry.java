package com.galnelor.air.video.v0200.snapshot;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

    /**
     * VideoFrameProperties is the only type of this package; the snapshot itself is sent as bytes.
     */
    public void register(ClassRegistry registry) {
        registry.registerClass(VideoFrameProperties.class);
    }

}
