/*
 * Result of convertItem: queued, or refused because the output exists and overwrite was false.
 */
package com.galnelor.air.video.v0200.conversion;

public enum ConversionResponse {

  OK,
  
  TARGET_FILE_EXISTS
  
}
