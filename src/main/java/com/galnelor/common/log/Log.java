package com.galnelor.common.log;

/**
 * The in-memory text of one log category. Once it grows past MAX_LENGTH characters, whole lines
 * are dropped from the start. While debug is on, everything appended is echoed to standard output.
 */
public class Log {

  private static final int MAX_LENGTH = 256 * 1024;

  private final StringBuilder text = new StringBuilder();

  Log() {
  }

  synchronized void append(String s) {
    text.append(s);
    if (text.length() > MAX_LENGTH) {
      int cut = text.indexOf("\n", text.length() - MAX_LENGTH);
      text.delete(0, cut < 0 ? text.length() - MAX_LENGTH : cut + 1);
    }
    if (LoggerManager.getInstance().isDebug()) {
      System.out.print(s);
    }
  }

  /**
   * Appends s at the start of a line, ending the current line first unless it is already ended.
   */
  synchronized void appendOnNewLine(String s) {
    if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
      append("\n");
    }
    append(s);
  }

  public synchronized String getAsString() {
    return text.toString();
  }

  public synchronized void clear() {
    text.setLength(0);
  }
}
