/*
 * Writes each parsed string to the shared DumpPrinter as one indented line.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.StringParser;

class DumpStringParser extends StringParser {

    @Override
    public void handleString(String s) {
        DumpPrinter.getInstance().print("String value: " + s);
    }
}
