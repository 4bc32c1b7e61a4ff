/*
 * Writes each parsed date to the shared DumpPrinter as one line, using Date's default string form.
 */
package com.galnelor.air.video.common.itunes.plist.dump;

import com.galnelor.air.video.common.itunes.plist.DateParser;

import java.util.Date;

class DumpDateParser extends DateParser {
    @Override
    public void handleDate(Date d) {
        DumpPrinter.getInstance().print("Date value: " + d);
    }
}
