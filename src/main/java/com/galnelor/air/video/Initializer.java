/*
 * Registers the serializable classes with the shared class registry, starting with the version-100
 * remote model and then the 0200, 0221 and 0240 initializers in that order.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.remote.v0100.model.ModelClassRegistry;

public class Initializer {
    /**
     * Cli and Launcher both call this before they build a Registry.
     */
    public static final void init() {
        ClassRegistry classRegistry = ClassRegistry.getInstance();
        new ModelClassRegistry().register(classRegistry);
        com.galnelor.air.video.v0200.Initializer.init(classRegistry);
        com.galnelor.air.video.v0221.Initializer.init(classRegistry);
        com.galnelor.air.video.v0240.Initializer.init(classRegistry);
    }

}
