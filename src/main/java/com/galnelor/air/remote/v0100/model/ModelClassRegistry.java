/*
 * Registers the two version-100 model types, ServerState and AddressAndPort, with the given
 * serialization class registry.
 */
package com.galnelor.air.remote.v0100.model;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {
    public void register(ClassRegistry classRegistry) {
        classRegistry.registerClass(ServerState.class);
        classRegistry.registerClass(AddressAndPort.class);
    }
}
