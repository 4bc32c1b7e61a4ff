/*
 * Writes each parsed boolean to the shared DumpPrinter as one line at the current indentation.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.BooleanParser;

class DumpBooleanParser extends BooleanParser {
    @Override
    public void handleBoolean(boolean b) {
        DumpPrinter.getInstance().print("Boolean value: " + b);
    }
}
