package com.galnelor.common.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Log per category; the category is also the id the Log is looked up by.
 */
public class LoggerManager {

  private static final LoggerManager instance = new LoggerManager();

  public static LoggerManager getInstance() {
    return instance;
  }

  private final Map<String, Log> logs = new HashMap<String, Log>();
  private final Map<String, Logger> loggers = new HashMap<String, Logger>();
  private volatile boolean debug = false;

  private LoggerManager() {
  }

  public synchronized Logger getLogger(String category, String name) {
    String key = category + "/" + name;
    Logger logger = loggers.get(key);
    if (logger == null) {
      Log log = logs.get(category);
      if (log == null) {
        log = new Log();
        logs.put(category, log);
      }
      logger = new Logger(log, name);
      loggers.put(key, logger);
    }
    return logger;
  }

  /**
   * Returns null for a category nothing has logged to yet.
   */
  public synchronized Log getLog(String id) {
    return logs.get(id);
  }

  /**
   * With debug on, logged text also goes to standard output.
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean isDebug() {
    return debug;
  }
}
