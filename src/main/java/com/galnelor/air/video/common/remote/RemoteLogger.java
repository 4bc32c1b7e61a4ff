/*
 * Returns LoggerManager's logger for the given class name, grouped under "remote".
 */
package com.galnelor.air.video.common.remote;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

public class RemoteLogger {
  public static Logger get(String className) {
    return LoggerManager.getInstance().getLogger("remote", className);
  }
}
