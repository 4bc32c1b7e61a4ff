/*
 * Argument guards that throw IllegalArgumentException with the argument's name in the message;
 * argumentNotEmpty checks for null first, so a null string is reported as null rather than as
 * empty.
 */
package com.galnelor.common.util;

public class Check {

  public static void argumentNotNull(Object argument, String name) {
    if (argument == null) {
      throw new IllegalArgumentException("Argument '" + name + "' may not be null.");
    }
  }

  public static void argumentNotEmpty(String argument, String name) {
    argumentNotNull(argument, name);
    if (argument.length() == 0) {
      throw new IllegalArgumentException("Argument '" + name + "' may not be empty.");
    }
  }
}
