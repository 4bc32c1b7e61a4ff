/*
 * Registers the conversion package's serializable classes with a ClassRegistry, including the
 * three nested snapshot classes and the request. Initializer calls this before the other packages'
 * registries.
 */
package com.galnelor.air.video.v0200.conversion;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

  public void register(ClassRegistry registry) {
    registry.registerClass(ConversionSnapshot.class);
    registry.registerClass(ConversionSnapshot.ConversionQueueItem.class);
    registry.registerClass(ConversionSnapshot.ConversionState.class);
    registry.registerClass(ConversionSnapshot.ConvertedItem.class);
    registry.registerClass(ConversionRequest.class);
  }
  
}
