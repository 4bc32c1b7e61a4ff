package com.galnelor.common.util;

import java.util.Arrays;

public class Objects {

  /**
   * True when both are null or a.equals(b).
   */
  public static boolean equal(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public static int hashCode(Object... values) {
    return Arrays.hashCode(values);
  }
}
