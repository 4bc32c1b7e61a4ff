/*
 * Writes each parsed integer to the shared DumpPrinter as one indented line.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.IntegerParser;

class DumpIntegerParser extends IntegerParser {
    @Override
    public void handleInteger(long i) {
        DumpPrinter.getInstance().print("Integer value: " + i);
    }
}
