package com.galnelor.air.video.common.subtitle.loader.ssa;

public class SsaUtil {

    /**
     * Removes the override blocks ("{\i1}", "{\pos(10,20)}") from one line of dialogue text and
     * turns the hard space "\h" into a space. Line breaks are split by the caller.
     */
    public static String removeFormatingInfo(String line) {
        return line.replaceAll("\\{[^}]*\\}", "").replace("\\h", " ");
    }
}
