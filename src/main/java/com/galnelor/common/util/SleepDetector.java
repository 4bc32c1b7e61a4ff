/*
 * Lazily creates one instance and starts its daemon thread on the first getInstance call. The
 * thread measures wall-clock time across each 5-second sleep and, when the gap is too long, logs
 * it and calls every registered callback on that same thread. Callbacks are kept in a
 * copy-on-write list, so a callback can be registered while a notification is running without
 * blocking or disturbing that loop.
 */
package com.galnelor.common.util;

import com.galnelor.common.log.LoggerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A daemon thread that sleeps for short intervals. When the wall clock has moved far more than one
 * interval meanwhile, the computer is taken to have slept, and the callbacks are told it woke up.
 */
public class SleepDetector {

  public interface WakeUpCallback {
    void computerWokeUp();
  }

  private static final long INTERVAL = 5000;
  /**
   * The gap must exceed INTERVAL plus this value, 35000 ms in total: a 40-second gap fires, while
   * a sleep delayed by 20 seconds on a busy machine does not.
   */
  private static final long WAKE_UP_THRESHOLD = 30000;

  private static SleepDetector instance;

  public static synchronized SleepDetector getInstance() {
    if (instance == null) {
      instance = new SleepDetector();
      instance.start();
    }
    return instance;
  }

  private final List<WakeUpCallback> callbacks = new CopyOnWriteArrayList<WakeUpCallback>();

  private SleepDetector() {
  }

  public void registerCallback(WakeUpCallback callback) {
    callbacks.add(callback);
  }

  private void start() {
    Thread thread = new Thread("SleepDetector") {
      @Override
      public void run() {
        long last = System.currentTimeMillis();
        while (true) {
          try {
            Thread.sleep(INTERVAL);
          } catch (InterruptedException e) {
            return;
          }
          long now = System.currentTimeMillis();
          // The elapsed time passed on includes the normal sleep, so last=0 and now=60000 give
          // wokeUp(60000), logged as 60 s.
          if (now - last > INTERVAL + WAKE_UP_THRESHOLD) {
            wokeUp(now - last);
          }
          // last is updated on every pass, so one long suspension fires only once.
          last = now;
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  private void wokeUp(long elapsed) {
    LoggerManager.getInstance().getLogger("remote", "SleepDetector")
        .logNewLine("Computer woke up after " + elapsed / 1000 + " s");
    for (WakeUpCallback callback : callbacks) {
      // A callback that throws is logged and skipped so the remaining callbacks still run and the
      // thread keeps polling; Errors are not caught.
      try {
        callback.computerWokeUp();
      } catch (RuntimeException e) {
        LoggerManager.getInstance().getLogger("remote", "SleepDetector")
            .logNewLine("Wake-up callback failed: " + e);
      }
    }
  }
}
