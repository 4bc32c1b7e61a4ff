package com.galnelor.common.log;

import java.util.Date;
import java.util.List;

/**
 * Writes to the Log of its category. Each new line starts with the time and the logger name.
 */
public class Logger {

  private final Log log;
  private final String name;

  Logger(Log log, String name) {
    this.log = log;
    this.name = name;
  }

  /**
   * Appends text to the current line; null is written as "null".
   */
  public void log(String text) {
    log.append(String.valueOf(text));
  }

  public void logNewLine(String text) {
    log.appendOnNewLine(String.format("%tT %s: %s", new Date(), name, text));
  }

  /**
   * Logs a command line on a new line, quoting the arguments that hold spaces.
   */
  public void logArgumentListNewLine(List<String> arguments) {
    StringBuilder line = new StringBuilder();
    for (String argument : arguments) {
      if (line.length() > 0) {
        line.append(' ');
      }
      if (argument != null && argument.indexOf(' ') >= 0) {
        line.append('"').append(argument).append('"');
      } else {
        line.append(argument);
      }
    }
    logNewLine(line.toString());
  }

  /**
   * Opens a block for a new operation: a blank line and a dated separator, leaving a fresh line.
   */
  public void newPage() {
    log.appendOnNewLine(String.format("\n----- %tF %<tT -----\n", new Date()));
  }
}
