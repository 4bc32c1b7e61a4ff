package com.galnelor.common.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer whose thread can be woken, e.g. after the computer slept, so tasks that became due
 * meanwhile run now instead of after the wait the thread started before sleeping.
 */
public class FixedTimer extends Timer {

  public FixedTimer(String name, boolean isDaemon) {
    super(name, isDaemon);
  }

  /**
   * Wakes the timer thread: a task due now heads the queue, and the thread looks at the queue again.
   */
  public void notifyQueue() {
    schedule(new TimerTask() {
      @Override
      public void run() {
      }
    }, 0);
  }
}
